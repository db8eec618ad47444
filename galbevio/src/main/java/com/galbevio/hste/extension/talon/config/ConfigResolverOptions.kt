/*
 * Carries the settings one config parse takes; only the file list has no default.
 */
package com.galbevio.hste.extension.talon.config

import com.galbevio.hawk.Utils
import com.galbevio.hste.extension.talon.client.AssetManagerClient
import com.galbevio.hste.extension.talon.client.BasicHttpClient

/**
 * Each instance built without an httpClient creates a new client, and envMap defaults to the
 * process environment.
 */
data class ConfigResolverOptions(
    val files: List<String>,
    val envMap: Map<String, String> = System.getenv(),
    val baseDir: String = "",
    val validate: Boolean = true,
    val httpClient: BasicHttpClient = Utils.createHttpClient(),
    val assetManagerClient: AssetManagerClient? = null,
    val appVariables: AppVariables = AppVariables(null, null),
)
