/*
 * Reports general configuration errors with a fixed label and two documentation links. It is the
 * only exception here that passes a nudge to HawkScanException. Both category and nudge default to
 * null.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class ConfException(message: String,
                    cause: Throwable? = null,
                    category: String? = null,
                    nudge:String? = null
) : HawkScanException(message, cause, category, nudge) {

    override fun label(): String = "General Configuration Error"

    override fun helpUrls() = setOf(
        "https://docs.galbevio.com/hawkscan",
        "https://docs.galbevio.com/hawkscan/configuration"
    )

}
