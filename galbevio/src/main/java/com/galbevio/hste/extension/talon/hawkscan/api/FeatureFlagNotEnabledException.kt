/*
 * Reports use of a feature whose flag is not enabled. Its category defaults to
 * FEATURE_FLAG_NOT_ENABLED, and it adds only a fixed label.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class FeatureFlagNotEnabledException(message: String,
                                     cause: Throwable? = null,
                                     category: String? = ErrorCategory.FEATURE_FLAG_NOT_ENABLED
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Feature is not enabled"
}
