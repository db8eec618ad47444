/*
 * Error for scanner settings that fail their checks, filed by default under the general
 * config-check category.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

class ScannerConfigException(message: String,
                             cause: Throwable? = null,
                             category: String? = ErrorCategory.CONFIG_VERIFY
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Scanner Configuration Error"
}
