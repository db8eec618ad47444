/*
 * Picks one random entry from a candidate list in customValueMap. The schema overload calls the
 * one-argument lookup up to three times, each time with a different key. customValueMap is read on
 * every call, so assigning a new map changes later results at once.
 */
package com.galbevio.hste.extension.talon.generator

import com.google.protobuf.Descriptors.FieldDescriptor.Type
import io.swagger.v3.oas.models.media.Schema

/**
 * Custom values by field name; for gRPC fields (schema type is a protobuf type name) also by the
 * schema's format, then its type. One of the listed values is picked; null when none matches.
 */
@Suppress("UnusedPrivateProperty")
class CustomValueAPIDataGenerator(var customValueMap: Map<String, List<String>>, fakerEnabled: Boolean) {

    /**
     * A null name, an absent key and a key mapped to an empty list all give null.
     */
    fun getCustomValue(name: String?): String? = name?.let { customValueMap[it]?.randomOrNull() }

    fun getCustomValue(name: String?, schema: Schema<*>?): String? {
        // Protobuf type names are upper case, such as INT32 or STRING, so an OpenAPI type like
        // "integer" fails here and only the name is looked up.
        val type = schema?.type?.takeIf { t -> Type.values().any { it.name == t } }
            ?: return getCustomValue(name)
        // The first hit wins. An INT32 field named "id" takes the "id" values even when "INT32"
        // has its own list. A null format is skipped, because the lookup of null gives null.
        return listOf(name, schema.format, type).firstNotNullOfOrNull { getCustomValue(it) }
    }
}
