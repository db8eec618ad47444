/*
 * Reports GraphQL configuration errors with a fixed label and one documentation link. Its category
 * defaults to null rather than to a GraphQL-specific code.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class GraphqlConfException(message: String,
                           cause: Throwable? = null,
                           category: String? = null
) : HawkScanException(message, cause, category) {

    override fun label(): String = "GraphQL Configuration Error"

    override fun helpUrls() = setOf(
        "https://docs.galbevio.com/hawkscan/configuration/graphql-configuration.html"
    )
}
