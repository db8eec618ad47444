/*
 * Tests HawkGRPCDataGenerator against the descriptor of google.protobuf.Field, which has string,
 * int32, enum and bool fields. The tests also use the wrapper messages for the other scalar types.
 * The first test fills a DynamicMessage field by field from getValue and checks it against a Field
 * built directly. The other tests pin the values expected when no custom value applies.
 */
package com.galbevio.hste.extension.talon.generator

import com.google.protobuf.BoolValue
import com.google.protobuf.BytesValue
import com.google.protobuf.DoubleValue
import com.google.protobuf.DynamicMessage
import com.google.protobuf.Field
import com.google.protobuf.FloatValue
import com.google.protobuf.Int32Value
import com.google.protobuf.Int64Value
import com.google.protobuf.UInt32Value
import com.google.protobuf.UInt64Value
import com.google.protobuf.kotlin.toByteStringUtf8
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HawkGRPCDataGeneratorTest {
    private val field = Field.getDescriptor()

    @Test
    fun fillsAMessageFromCustomValuesByNameTypeAndFormat() {
        // "name" and "kind" match by field name. number has no key of its own and is expected to
        // match through "INT32", its protobuf type name. type_url is expected to take "w" from the
        // "word" key. "TRUE" is expected to become the boolean true.
        val values = mapOf(
            "name" to listOf("alice"), "word" to listOf("w"), "INT32" to listOf("7"),
            "kind" to listOf("TYPE_BOOL"), "packed" to listOf("TRUE")
        )
        val gen = HawkGRPCDataGenerator(values, false)
        val msg = DynamicMessage.newBuilder(field)
        // setField takes getValue's result as it is. Each value must therefore already have the
        // Java type DynamicMessage accepts: String, Integer, Boolean, and an EnumValueDescriptor
        // for kind.
        listOf("name", "type_url", "number", "kind", "packed").forEach { n ->
            field.findFieldByName(n).let { msg.setField(it, gen.getValue(n, it)) }
        }
        val expected = Field.newBuilder().setName("alice").setTypeUrl("w").setNumber(7)
            .setKind(Field.Kind.TYPE_BOOL).setPacked(true).build()
        // The built message is turned into bytes and parsed back as Field, so the comparison also
        // covers the wire encoding of every value set.
        assertEquals(expected, Field.parseFrom(msg.build().toByteString()))
    }

    @Test
    fun withoutMatchEachTypeGetsItsDefault() {
        // No key matches any field name, format or type used here, so every value must come from
        // the generator's defaults.
        val gen = HawkGRPCDataGenerator(mapOf("other" to listOf("x")), false)
        // The enum default is expected to be Field.Kind's first value, TYPE_UNKNOWN, returned as
        // its value descriptor.
        assertEquals(Field.Kind.TYPE_UNKNOWN.valueDescriptor, gen.getValue("kind", field.findFieldByName("kind")))
        // Each wrapper message has a single field named value, so one loop covers every scalar
        // default. The unsigned 32- and 64-bit types are Int and Long in Java, so they are
        // expected as 1 and 1L.
        mapOf(
            BoolValue.getDescriptor() to true, BytesValue.getDescriptor() to "HSTE".toByteStringUtf8(),
            DoubleValue.getDescriptor() to 1.0, FloatValue.getDescriptor() to 1f, Int32Value.getDescriptor() to 1,
            Int64Value.getDescriptor() to 1L, UInt32Value.getDescriptor() to 1, UInt64Value.getDescriptor() to 1L
        ).forEach { (d, v) -> assertEquals(v, gen.getValue("value", d.findFieldByName("value")), d.name) }
    }

    @Test
    fun enumNameTheEnumLacksFallsBackToItsDefault() {
        val kind = field.findFieldByName("kind")
        // TYPE_NOPE is not a value of Field.Kind, so the custom value is expected to be dropped in
        // favour of the enum default, without an exception.
        val value = HawkGRPCDataGenerator(mapOf("kind" to listOf("TYPE_NOPE")), false).getValue("kind", kind)
        assertEquals(Field.Kind.TYPE_UNKNOWN.valueDescriptor, value)
    }
}
