package com.galbevio.hawk.util

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Utility for converting dot-notation field paths to nested JSON structures.
 *
 * Example:
 * Input: {"agent.version": "1.0", "vulnerability.severity": "High"}
 * Output: {"agent": {"version": "1.0"}, "vulnerability": {"severity": "High"}}
 */
object JsonPathBuilder {
    /**
     * Convert map of dot-notation paths to nested JSON object.
     */
    fun buildNestedJson(fields: Map<String, String>): JsonObject {
        val root = JsonObject()

        fields.forEach { (path, value) ->
            mergeField(root, path, value)
        }

        return root
    }

    /**
     * Merge a single field path into the JSON structure,
     * creating intermediate objects as needed.
     *
     * Example:
     * - "agent.version" → { "agent": { "version": value } }
     */
    fun mergeField(root: JsonObject, path: String, value: String) {
        // Literal split, not regex; "a..b" yields an empty-string key.
        val parts = path.split(".")
        var current = root

        // Navigate/create the nested structure
        for (i in 0 until parts.size - 1) {
            val key = parts[i]
            if (!current.has(key)) {
                current.add(key, JsonObject())
            }
            // Throws ClassCastException if an earlier field already stored a primitive at this
            // key, as "a" followed by "a.b" does.
            current = current.getAsJsonObject(key)
        }

        // Set the leaf value
        val lastKey = parts.last()
        // add() replaces any existing member, so a later "a" overwrites the whole "a" object built
        // from "a.b"; the map's iteration order decides which wins.
        current.add(lastKey, JsonPrimitive(value))
    }
}
