/*
 * Shared shape of user-facing scan errors.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

/**
 * Base of the errors shown to the user: a label, a category (see ErrorCategory), help links and
 * an optional nudge telling what to do.
 */
abstract class HawkScanException(
    message: String,
    cause: Throwable? = null,
    val category: String? = null,
    val nudge: String? = null
) : Exception(message, cause) {

    /**
     * A fixed title per subclass, such as "Invalid YAML File".
     */
    abstract fun label(): String

    /**
     * Empty unless a subclass overrides it.
     */
    open fun helpUrls(): Set<String> = emptySet()
}
