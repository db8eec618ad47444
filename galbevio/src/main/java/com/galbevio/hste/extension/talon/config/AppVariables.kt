package com.galbevio.hste.extension.talon.config

/**
 * Application ID and environment given outside the config files; set values override the files'.
 */
data class AppVariables(
    val applicationId: String?,
    val environment: String?,
)
