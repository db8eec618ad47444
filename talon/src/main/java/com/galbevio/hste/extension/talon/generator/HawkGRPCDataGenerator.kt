/*
 * Produces test values for the primitive fields of protobuf messages. getValue maps the field's
 * protobuf type to an OpenAPI schema through getSchemaForType, asks the custom value generator for
 * a string for the field name and that schema, and converts any returned string to the type the
 * field needs. When no custom value comes back, getDefaultValue supplies a fixed value for each
 * type, and enum fields are resolved through getDefaultEnumValueSafe.
 */
package com.galbevio.hste.extension.talon.generator

import com.google.protobuf.Descriptors
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.Descriptors.FieldDescriptor.Type
import com.google.protobuf.kotlin.toByteStringUtf8
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.Schema
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

@Suppress("UnusedPrivateProperty")
class HawkGRPCDataGenerator(customValueMap: Map<String, List<String>>, fakerEnabled: Boolean) {
    /**
     * Built from the constructor's map and flag, and every branch of getValue asks it first.
     */
    private val customValueAPIDataGenerator: CustomValueAPIDataGenerator =
        CustomValueAPIDataGenerator(customValueMap, fakerEnabled)

    @Suppress("LongMethod", "ComplexMethod")
    fun getValue(name: String, fieldDescriptor: FieldDescriptor, format: String = "word"): Any? {
        val type = fieldDescriptor.type
        val dataType: Schema<*> = getSchemaForType(type, format)

        return when (type) {
            Type.BOOL -> customValueAPIDataGenerator.getCustomValue(name, dataType)?.toBoolean()
                ?: getDefaultValue(fieldDescriptor)

            Type.ENUM -> {
                // Clears the format before the lookup, so the schema carries only the type name
                // "ENUM".
                val enumName: String = dataType.apply {
                    this.format = null
                }.let {
                    customValueAPIDataGenerator.getCustomValue(name, it)
                        ?: getDefaultValue(fieldDescriptor) as String
                }
                // An unknown name, such as a custom value "PENDING" that the enum does not
                // declare, is logged and replaced by the descriptor's default enum value or,
                // failing that, its first declared value.
                fieldDescriptor.enumType.findValueByName(enumName) ?: run {
                    LOGGER.info("Could not find enum value matching $enumName, using default value instead.")
                    fieldDescriptor.enumType.findValueByName(getDefaultEnumValueSafe(fieldDescriptor))
                }
            }

            Type.BYTES -> customValueAPIDataGenerator.getCustomValue(name, dataType)?.toByteStringUtf8()
                ?: getDefaultValue(fieldDescriptor)

            Type.DOUBLE -> {
                customValueAPIDataGenerator.getCustomValue(name, dataType)?.toDouble()
                    ?: getDefaultValue(fieldDescriptor)
            }

            Type.FLOAT -> customValueAPIDataGenerator.getCustomValue(name, dataType)?.toFloat()
                ?: getDefaultValue(fieldDescriptor)

            Type.INT32, Type.SINT32, Type.SFIXED32, Type.FIXED32, Type.UINT32 -> {
                // toInt() throws on text that is not a number or is outside Int range. Unsigned
                // fields are read as unsigned and kept in protobuf's signed form, so a UINT32 of
                // "4294967295" gives -1.
                customValueAPIDataGenerator.getCustomValue(name, dataType)?.let {
                    if (type == Type.UINT32 || type == Type.FIXED32) it.toUInt().toInt() else it.toInt()
                } ?: getDefaultValue(fieldDescriptor)
            }

            Type.INT64, Type.SINT64, Type.SFIXED64, Type.FIXED64, Type.UINT64 -> {
                customValueAPIDataGenerator.getCustomValue(name, dataType)?.let {
                    // Works like the 32-bit case: an unsigned "18446744073709551615" parses
                    // through toULong and becomes -1L, and text outside the range throws.
                    if (type == Type.UINT64 || type == Type.FIXED64) it.toULong().toLong() else it.toLong()
                } ?: getDefaultValue(fieldDescriptor)
            }

            // This is last because of the other case statements being inherently more specific than basic string
            else -> customValueAPIDataGenerator.getCustomValue(name, dataType) ?: getDefaultValue(fieldDescriptor)
        }
    }

    /**
     * Get the appropriate Open API Schema abstraction of this data type
     * @param type Type
     * @return OpenAPI Schema
     */
    private fun getSchemaForType(type: Type, format: String): Schema<*> {
        // Sets each schema's type to the protobuf type name, such as "UINT32". Numeric types also
        // get that name in lowercase as their format, such as "uint32". 64-bit integers share
        // NumberSchema with FLOAT and DOUBLE.
        return when (type) {
            Type.BOOL -> {
                BooleanSchema().apply {
                    this.type(type.name)
                }
            }

            Type.ENUM -> {
                Schema<Any>().apply {
                    this.type(type.name)
                }
            }

            Type.INT32, Type.SINT32, Type.SFIXED32, Type.FIXED32, Type.UINT32 -> {
                IntegerSchema().apply {
                    this.type(type.name)
                    this.format(type.name.lowercase())
                }
            }

            Type.INT64, Type.SINT64, Type.SFIXED64, Type.FIXED64, Type.UINT64, Type.FLOAT, Type.DOUBLE -> {
                NumberSchema().apply {
                    this.type(type.name)
                    this.format(type.name.lowercase())
                }
            }

            else -> {
                Schema<Any>().apply {
                    this.type(type.name)
                    // Only this branch passes the caller's format, which defaults to "word" in
                    // getValue.
                    this.format(format)
                }
            }
        }
    }

    /**
     * Get a safe value to use in the event no custom value is provided
     *
     * @param fieldDescriptor FieldDescriptor contains type info needed to get default value
     * @return Default non-null value for the type
     */
    private fun getDefaultValue(fieldDescriptor: FieldDescriptor): Any {
        // Numeric types fall back to 1 in the field's own width (1, 1L, 1f or 1.0), BOOL falls
        // back to true, and STRING and BYTES fall back to the text "HSTE".
        return when (fieldDescriptor.type) {
            Type.BOOL -> true
            Type.ENUM -> getDefaultEnumValueSafe(fieldDescriptor)
            Type.FLOAT -> 1f
            Type.DOUBLE -> 1.0
            Type.INT32 -> 1
            Type.INT64 -> 1L
            Type.STRING -> "HSTE"
            Type.BYTES -> "HSTE".toByteStringUtf8()
            Type.UINT32 -> 1
            Type.FIXED32 -> 1
            Type.SFIXED32 -> 1
            Type.SINT32 -> 1
            Type.GROUP -> {
                // this should not occur
                LOGGER.error("We should not be dealing with messages here, only primitives")
            }

            Type.MESSAGE -> {
                // this should not occur
                // but we need a value to satisfy the function return, so return anything
                LOGGER.error("We should not be dealing with messages here, only primitives")
            }

            Type.SFIXED64 -> 1L
            Type.SINT64 -> 1L
            Type.FIXED64 -> 1L
            Type.UINT64 -> 1L
            else -> {
                LOGGER.warn("Could not find a value for type ${fieldDescriptor.type.name}")
                // return something
            }
        }
    }

    /**
     * Returns a name rather than a descriptor, so getValue can resolve it again with
     * findValueByName.
     */
    private fun getDefaultEnumValueSafe(fieldDescriptor: FieldDescriptor): String {
        val defaultEnumValue =
            if (fieldDescriptor.defaultValue == emptyList<Any?>()) {
                fieldDescriptor.enumType.values[0]
            } else {
                (fieldDescriptor.defaultValue as Descriptors.EnumValueDescriptor)
            }
        return defaultEnumValue.name
    }

    companion object {
        private val LOGGER: Logger = LogManager.getLogger(this::class.java)
    }
}
