// Stands in for the maker's protobuf field lookup, written from its callers.
package com.galbevio.nest.proto

import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.Descriptors.FieldDescriptor

class NestProtoResolver {
    /**
     * Follows field names (JSON or proto names) from the root message, e.g. ["app", "host"]; null
     * when a name is unknown or a field before the last one is not a message.
     */
    fun lookupByFieldChain(chain: List<String>, rootMessageClassName: String): FieldDescriptorProto? {
        var field: FieldDescriptor? = null
        for (name in chain) {
            val message = if (field == null) descriptor(rootMessageClassName)
            else if (field.javaType == FieldDescriptor.JavaType.MESSAGE && !field.isMapField) field.messageType
            else return null
            field = message.fields.find { it.jsonName == name || it.name == name } ?: return null
        }
        return field?.toProto()
    }

    companion object {
        fun descriptor(messageClassName: String): Descriptor =
            Class.forName(messageClassName).getMethod("getDescriptor").invoke(null) as Descriptor
    }
}
