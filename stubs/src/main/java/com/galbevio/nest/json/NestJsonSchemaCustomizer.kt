// Stands in for the maker's JSON schema generator for its protobuf messages, written from its callers.
package com.galbevio.nest.json

import com.galbevio.nest.proto.NestProtoResolver
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType

class NestJsonSchemaCustomizer {
    /**
     * One object schema per message, fields under their JSON names and nothing else allowed.
     * 64-bit integers may also be written as strings of digits, as the printer writes them.
     */
    fun createJsonSchema(rootMessageClassName: String): JsonObject =
        messageSchema(NestProtoResolver.descriptor(rootMessageClassName), emptySet()).apply {
            addProperty("\$schema", "https://json-schema.org/draft/2019-09/schema")
        }

    private fun messageSchema(message: Descriptor, outer: Set<String>): JsonObject {
        val schema = JsonObject().apply { addProperty("type", "object") }
        // A message met again inside itself is left open rather than expanded forever.
        if (message.fullName in outer) return schema
        val properties = JsonObject()
        message.fields.forEach { properties.add(it.jsonName, fieldSchema(it, outer + message.fullName)) }
        schema.add("properties", properties)
        schema.addProperty("additionalProperties", false)
        return schema
    }

    private fun fieldSchema(field: FieldDescriptor, outer: Set<String>): JsonObject = when {
        field.isMapField -> JsonObject().apply {
            addProperty("type", "object")
            add("additionalProperties", valueSchema(field.messageType.findFieldByName("value"), outer))
        }
        field.isRepeated -> JsonObject().apply {
            addProperty("type", "array")
            add("items", valueSchema(field, outer))
        }
        else -> valueSchema(field, outer)
    }

    private fun valueSchema(field: FieldDescriptor, outer: Set<String>): JsonObject = when (field.javaType) {
        JavaType.MESSAGE -> messageSchema(field.messageType, outer)
        JavaType.ENUM -> JsonObject().apply {
            addProperty("type", "string")
            add("enum", JsonArray().apply { field.enumType.values.forEach { add(it.name) } })
        }
        JavaType.LONG -> JsonObject().apply {
            add("type", JsonArray().apply { add("integer"); add("string") })
            addProperty("pattern", "^-?[0-9]+$")
        }
        else -> JsonObject().apply {
            addProperty("type", when (field.javaType) {
                JavaType.INT -> "integer"
                JavaType.FLOAT, JavaType.DOUBLE -> "number"
                JavaType.BOOLEAN -> "boolean"
                else -> "string"
            })
        }
    }
}
