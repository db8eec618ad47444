/*
 * Checks that HawkOpenAPIValueGenerator prefers a custom value matched by name over its base
 * generator, and that swapping customValueMap takes effect on later calls.
 */
package com.galbevio.hste.extension.talon.generator

import io.swagger.v3.oas.models.media.IntegerSchema
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HawkOpenAPIValueGeneratorTest {

    @Test
    fun customValuesComeBeforeTheBaseGenerator() {
        val gen = HawkOpenAPIValueGenerator(null, mapOf("id" to listOf("42")))
        assertEquals("42", gen.getValue("id", IntegerSchema(), null))
        assertEquals("10", gen.getValue("count", IntegerSchema(), null))
        gen.customValueMap = mapOf("count" to listOf("5"))
        assertEquals("5", gen.getValue("count", IntegerSchema(), null))
        // After the swap, "id" is no longer a key, so the string-type overload falls back to the
        // base value "10".
        assertEquals("10", gen.getValue("id", "integer", null))
    }
}
