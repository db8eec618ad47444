/*
 * Extends the OpenAPI ValueGenerator so that a custom value, looked up by field name, takes
 * priority, and the superclass is asked only when that lookup returns null. Both getValue
 * overloads follow this order. The customValueMap setter pushes each new map into the helper, so
 * later lookups see it.
 */
package com.galbevio.hste.extension.talon.generator

import com.galbevio.hste.extension.openapi.generators.ValueGenerator
import io.swagger.v3.oas.models.media.Schema
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

@Suppress("UnusedPrivateProperty")
class HawkOpenAPIValueGenerator (
    coreValGen: com.galbevio.hste.model.ValueGenerator?,
    customValueMap: Map<String, List<String>>,
    fakerEnabled: Boolean = false
) : ValueGenerator(coreValGen) {

    private val customValueAPIDataGenerator: CustomValueAPIDataGenerator =
        CustomValueAPIDataGenerator(customValueMap, fakerEnabled)

    /**
     * Assigning a map also updates the helper's map. The helper itself is a val and is never
     * rebuilt, so its fakerEnabled setting stays as constructed.
     */
    var customValueMap: Map<String, List<String>> = customValueMap
        set(value) {
            field = value
            customValueAPIDataGenerator.customValueMap = value
        }

    override fun getValue(name: String?, schema: Schema<*>, defaultValue: String?): String? {
        var customValue = customValueAPIDataGenerator.getCustomValue(name, schema)
        if ( customValue == null ) {
            customValue = super.getValue(name, schema, defaultValue)
        }
        return customValue
    }

    override fun getValue(name: String?, type: String?, defaultValue: String?): String? {
        // This overload has no schema, so the lookup gets null in its place and type goes only to
        // the superclass.
        var customValue = customValueAPIDataGenerator.getCustomValue(name, null)
        if ( customValue == null ) {
            customValue = super.getValue(name, type, defaultValue)
        }
        return customValue
    }

    fun getCustomValue(name: String?, schema: Schema<*>?): String? =
        customValueAPIDataGenerator.getCustomValue(name)

    companion object {
        private val LOGGER: Logger = LogManager.getLogger(this::class.java)
    }
}
