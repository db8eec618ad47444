/*
 * Error for a config file that cannot be parsed as YAML; it keeps the file and can turn itself
 * into an editor marker. A cause without a YAML position gives a marker that carries only the
 * message.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

import com.galbevio.nest.AssetValidationMessages
import java.io.File
import org.yaml.snakeyaml.error.MarkedYAMLException

/**
 * Defaults to the parse category of config checks, and callers may pass another.
 */
class InvalidYamlFileException(message: String,
                               val file: File,
                               cause: Throwable? = null,
                               category: String? = ErrorCategory.CONFIG_VERIFY_LINTING_PARSE
) : HawkScanException(message, cause, category) {

    override fun label(): String = "Invalid YAML File"

    /**
     * A YAML syntax error gives its marker with line and column; any other cause a plain one.
     */
    fun toAssetValidationMarker(): AssetValidationMessages.Marker =
        (cause as? MarkedYAMLException)?.toAssetValidationMarker()
            ?: AssetValidationMessages.Marker.newBuilder()
                .setOwner("InvalidYamlFileException")
                .setMessage(message)
                .setSeverity(AssetValidationMessages.MarkerSeverity.ERROR)
                .build()
}
