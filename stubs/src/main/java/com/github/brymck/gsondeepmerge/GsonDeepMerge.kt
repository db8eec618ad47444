// Stands in for the gson-deep-merge library (not in the registry), written from its callers.
package com.github.brymck.gsondeepmerge

import com.google.gson.JsonObject

class GsonDeepMerge {
    /** Returns [base] with [overlay] merged in key by key; the overlay's value wins. Neither input changes. */
    fun deepMerge(base: JsonObject, overlay: JsonObject): JsonObject {
        val merged = base.deepCopy()
        for ((key, value) in overlay.entrySet()) {
            val old = merged.get(key)
            merged.add(key, when {
                old == null -> value.deepCopy()
                old.isJsonObject && value.isJsonObject -> deepMerge(old.asJsonObject, value.asJsonObject)
                old.isJsonObject || value.isJsonObject -> throw IllegalStateException("Cannot merge \"$key\": an object meets a non-object")
                else -> value.deepCopy()
            })
        }
        return merged
    }
}
