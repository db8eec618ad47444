// Stands in for the maker's field rule helpers, written from their callers.
package com.galbevio.nest.proto

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

object Validations {
    /** True when both lists are non-empty and hold the same entries. */
    fun isEqual(first: List<String>, second: List<String>): Boolean =
        first.isNotEmpty() && second.isNotEmpty() && first.toSet() == second.toSet()

    /** An empty indicator is valid. */
    fun isValidRegex(indicator: String?): Boolean {
        if (indicator.isNullOrEmpty()) return true
        return try {
            Pattern.compile(indicator)
            true
        } catch (e: PatternSyntaxException) {
            false
        }
    }
}
