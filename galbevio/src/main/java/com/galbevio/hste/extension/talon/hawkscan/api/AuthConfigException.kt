/*
 * Reports authentication configuration errors with a fixed label and two documentation links.
 * Unlike its siblings, it takes category as a non-null String that defaults to
 * CONFIG_VERIFY_AUTHENTICATION, so callers cannot pass null.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class AuthConfigException(message: String,
                          cause: Throwable? = null,
                          category: String = ErrorCategory.CONFIG_VERIFY_AUTHENTICATION
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Authentication Configuration Error"

    override fun helpUrls() = setOf(
        "https://docs.galbevio.com/hawkscan/authenticated-scanning.html",
        "https://docs.galbevio.com/hawkscan/configuration/#appauthentication"
    )
}
