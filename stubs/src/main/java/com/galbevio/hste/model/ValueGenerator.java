/* Stand-in for the scan engine's user-defined value source: a value for a named field, or null. */
package com.galbevio.hste.model;

public interface ValueGenerator {

    String getValue(String name, String defaultValue);
}
