/*
 * Builds the variables handed to external commands and fills macros into map values. Each value
 * runs through every replacement in map order, with the "$"-prefixed key first so that its "$" is
 * consumed: with A mapped to 1, "$A-A" gives "1-1", not "$1-1". Replacement text that contains a
 * later key is replaced again.
 */
package com.galbevio.hste.extension.talon

import com.galbevio.nest.TalonMessages.TalonHawkScanConf

object TalonHawkScanConfExtensions {

    /**
     * Variables every external command gets: the application's host, ID and environment and the
     * scan's base directory.
     */
    fun externalCommandImplicitEnvironmentVariables(conf: TalonHawkScanConf): Map<String, String> = mapOf(
        "HAWK_APP_HOST" to conf.hawkscanConf.app.host,
        "HAWK_APP_ID" to conf.hawkscanConf.app.applicationId,
        "HAWK_APP_ENV" to conf.hawkscanConf.app.env,
        "HAWK_BASE_DIR" to conf.baseDir,
    )

    /**
     * Replaces each macro in the values, its "$"-prefixed form first, as for the command.
     */
    fun interpolateMapValuesReplacements(values: Map<String, String>, replacements: Map<String, String>): Map<String, String> =
        values.mapValues { (_, value) ->
            replacements.keys.fold(value) { substituted, key ->
                substituted.replace("$$key", replacements[key] ?: "").replace(key, replacements[key] ?: "")
            }
        }
}
