/*
 * Reports plugin registration failures, with category defaulting to PLUGIN_REGISTRATION_ERROR. It
 * overrides label but not helpUrls.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class CustomPluginRegistrationException(message: String,
                                        cause: Throwable? = null,
                                        category: String? = ErrorCategory.PLUGIN_REGISTRATION_ERROR
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Plugin Registration Error"
}
