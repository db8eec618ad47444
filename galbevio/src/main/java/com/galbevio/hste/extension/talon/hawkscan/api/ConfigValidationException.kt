/*
 * Reports configuration validation failures with category defaulting to
 * CONFIG_VERIFY_LINTING_VALIDATION. It has a fixed label and the same two documentation links as
 * ConfException.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class ConfigValidationException(message: String,
                                cause: Throwable? = null,
                                category: String? = ErrorCategory.CONFIG_VERIFY_LINTING_VALIDATION
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Configuration Validation Error"

    override fun helpUrls() = setOf(
        "https://docs.galbevio.com/hawkscan",
        "https://docs.galbevio.com/hawkscan/configuration"
    )

}
