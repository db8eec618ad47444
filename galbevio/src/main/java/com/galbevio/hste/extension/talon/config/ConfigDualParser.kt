package com.galbevio.hste.extension.talon.config

import com.galbevio.nest.HawkScanMessages.HawkscanConf
import com.galbevio.nest.json.Formatter
import net.jimblackler.jsonschemafriend.FalseSchemaError
import net.jimblackler.jsonschemafriend.ValidationError

/**
 * Dual Config Parser for GalbeVio HSTE Extension.
 *
 * Runs the parser without validation (validate=false) and with validation (validate=true) on
 * the same inputs, comparing:
 * 1. Proto objects are identical (must match)
 * 2. Schema warnings must all be FalseSchemaError
 */
object ConfigDualParser {

    enum class Status {
        /** Proto objects match and there are no schema warnings */
        PASS,

        /** Proto objects match, there are warnings, and all are FalseSchemaError */
        WARN,

        /** Proto objects differ between parsers (MUST be fixed) */
        DIFF,

        /** Validating parser threw an error, or warnings are not all FalseSchemaError */
        ERROR,

        /** Baseline parser failed to parse the input */
        PARSE_FAIL,
    }

    data class Result(
        val status: Status,
        val config: HawkscanConf? = null,
        val warnings: List<ValidationError> = emptyList(),
        val errorMessage: String? = null,
        val diffFields: List<String> = emptyList(),
    )

    /**
     * Runs both parsers and compares results across two axes:
     * 1. Proto objects must be identical
     * 2. Schema warnings must all be FalseSchemaError
     *
     * @param files YAML file paths or inline YAML strings
     * @param envMap Environment variables map
     * @return Result indicating pass/warn/diff/error/parse-fail
     */
    fun parse(
        files: List<String>,
        envMap: Map<String, String> = emptyMap()
    ): Result {
        // Parse without schema validation (validate=false)
        val def =
            try {
                Config.parseGalbeVioYamlFiles(
                    ConfigResolverOptions(
                        files = files,
                        envMap = envMap,
                        validate = false
                    )
                )
            } catch (e: Exception) {
                // A baseline failure returns at once, and the validating parse is never attempted.
                return Result(Status.PARSE_FAIL, errorMessage = "Baseline parse failed: ${e.message}")
            }

        // Parse with schema validation (validate=true)
        val result =
            try {
                Config.parseGalbeVioYamlFilesWithWarnings(
                    ConfigResolverOptions(
                        files = files,
                        envMap = envMap,
                        validate = true
                    )
                )
            } catch (e: Exception) {
                // The baseline config is kept so callers still see what the non-validating parse
                // produced.
                return Result(Status.ERROR, def, errorMessage = e.message)
            }

        /**
         * Proto equality compares field values, not identity, so two separately parsed configs can
         * match.
         */
        val defaultProtoHasDiff = def != result.config
        val schemaWarnings = result.schemaWarnings
        /**
         * This is true for an empty list, so it only decides the status when warnings exist.
         */
        val allFalseSchemaErrors = schemaWarnings.all { it is FalseSchemaError }

        /**
         * Order matters: a proto mismatch wins, so a DIFF result may carry warnings but is never
         * reported as WARN or ERROR.
         */
        return when {
            defaultProtoHasDiff ->
                Result(
                    Status.DIFF,
                    config = result.config,
                    warnings = schemaWarnings,
                    diffFields = findProtoDiffs(def, result.config)
                )

            schemaWarnings.isNotEmpty() ->
                Result(
                    if (allFalseSchemaErrors) {
                        Status.WARN
                    } else {
                        Status.ERROR
                    },
                    config = result.config,
                    warnings = schemaWarnings,
                    errorMessage =
                        if (allFalseSchemaErrors) {
                            null
                        } else {
                            "Warnings contain non-FalseSchemaError types"
                        }
                )

            else ->
                Result(
                    Status.PASS,
                    config = result.config
                )
        }
    }

    /**
     * Yields at most one entry, naming no field. It is empty when the printed JSON matches even
     * though the equality check failed.
     */
    private fun findProtoDiffs(
        a: HawkscanConf,
        b: HawkscanConf
    ): List<String> {
        val diffs = mutableListOf<String>()
        val aJson = Formatter.printer().print(a)
        val bJson = Formatter.printer().print(b)
        if (aJson != bJson) {
            diffs += "Proto JSON representations differ"
        }
        return diffs
    }
}
