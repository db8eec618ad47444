package com.galbevio.hste.extension.talon.process

/**
 * What an external command is started with.
 */
data class ProcessCommandConfiguration(
    val command: String,
    val environment: Map<String, String>,
    val workingDirectory: String,
    val arguments: List<String>,
    val excludeParentEnvironment: Boolean,
    val logOutputToForeground: Boolean,
)
