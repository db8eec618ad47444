/*
 * Reports a failure to create an application. Its category defaults to CREATE_APPLICATION, and it
 * gives a fixed label and a single documentation link.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class CreateApplicationException(message: String,
                                 cause: Throwable? = null,
                                 category: String? = ErrorCategory.CREATE_APPLICATION
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Create application error"

    override fun helpUrls() = setOf(
        "https://docs.galbevio.com/galbevio-cli/#hawk-create-app"
    )
}
