/*
 * Signals a failure while downloading a hosted asset. Its category defaults to ASSET_DOWNLOAD, and
 * it adds only a fixed label.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class AssetDownloadException(message: String,
                             cause: Throwable? = null,
                             category: String? = ErrorCategory.ASSET_DOWNLOAD
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Error downloading hosted asset"

}
