/*
 * Reports an empty request query with a fixed label. Its category defaults to null, and it gives
 * two documentation links on GraphQL configuration and troubleshooting.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class EmptyRequestException(message: String,
                            cause: Throwable? = null,
                            category: String? = null
) : HawkScanException(message, cause, category) {

    override fun label() = "Empty Request Query Error"

    override fun helpUrls() = setOf(
        "https://docs.galbevio.com/hawkscan/configuration/graphql-configuration.html",
        "https://docs.galbevio.com/hawkscan/troubleshooting.html"
    )

}
