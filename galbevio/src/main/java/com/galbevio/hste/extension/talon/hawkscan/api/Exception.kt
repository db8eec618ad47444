/*
 * Converts a SnakeYAML parse error into an ERROR-severity validation marker. It copies the problem
 * mark's position, snippet and source name, along with the problem text.
 */
package com.galbevio.hste.extension.talon.hawkscan.api

import com.galbevio.nest.AssetValidationMessages
import org.yaml.snakeyaml.error.MarkedYAMLException

/**
 * Start and end use the same line and column, so the marker covers a single point. The values pass
 * through without any offset.
 */
fun MarkedYAMLException.toAssetValidationMarker(): AssetValidationMessages.Marker {
    return AssetValidationMessages.Marker
        .newBuilder()
        .setOwner("MarkedYAMLException")
        .setStartLineNumber(this.problemMark.line)
        .setEndLineNumber(this.problemMark.line)
        .setStartColumn(this.problemMark.column)
        .setEndColumn(this.problemMark.column)
        .setCode(this.problemMark.get_snippet())
        .setMessage(this.problem)
        .setSource(this.problemMark.name)
        .setSeverity(AssetValidationMessages.MarkerSeverity.ERROR)
        .build()
}
