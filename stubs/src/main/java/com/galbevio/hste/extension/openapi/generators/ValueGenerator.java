/*
 * Stand-in for the scan engine's OpenAPI value generator: asks the engine's value source for the
 * name first, then takes the given default, then a plain value for the schema type.
 */
package com.galbevio.hste.extension.openapi.generators;

import io.swagger.v3.oas.models.media.Schema;

public class ValueGenerator {

    private final com.galbevio.hste.model.ValueGenerator valueGenerator;

    public ValueGenerator(com.galbevio.hste.model.ValueGenerator valueGenerator) {
        this.valueGenerator = valueGenerator;
    }

    public String getValue(String name, Schema<?> schema, String defaultValue) {
        return getValue(name, schema.getType(), defaultValue);
    }

    public String getValue(String name, String type, String defaultValue) {
        String value = valueGenerator == null ? null : valueGenerator.getValue(name, defaultValue);
        if (value != null) {
            return value;
        }
        if (defaultValue != null) {
            return defaultValue;
        }
        if ("integer".equals(type)) {
            return "10";
        }
        if ("number".equals(type)) {
            return "1.5";
        }
        return "boolean".equals(type) ? "true" : "text";
    }
}
