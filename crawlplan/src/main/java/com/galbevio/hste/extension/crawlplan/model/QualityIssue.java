/*
 * The any-setter keeps every JSON property of an issue in a LinkedHashMap, so fields and their
 * order stay as read and appear unchanged in toString.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A quality issue listed in the plan's metadata, kept as read.
 */
public class QualityIssue {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    @JsonAnySetter
    private void setField(String name, Object value) {
        fields.put(name, value);
    }

    @Override
    public String toString() {
        return "QualityIssue" + fields;
    }
}
