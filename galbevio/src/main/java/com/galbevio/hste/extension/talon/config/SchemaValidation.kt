package com.galbevio.hste.extension.talon.config

import net.jimblackler.jsonschemafriend.FalseSchemaError
import net.jimblackler.jsonschemafriend.ListValidationException
import net.jimblackler.jsonschemafriend.ValidationError

/**
 * Partitions validation errors into advisory warnings and hard structural violations.
 *
 * Errors of type [FalseSchemaError] are treated as warnings; every other
 * [ValidationError] subtype is a hard error.
 */
object SchemaValidation {
    /**
     * Splits a collection of validation errors into (hardErrors, warningErrors).
     */
    fun partitionErrors(errors: Collection<ValidationError>): Pair<List<ValidationError>, List<ValidationError>> {
        val hard = mutableListOf<ValidationError>()
        val warnings = mutableListOf<ValidationError>()
        for (error in errors) {
            // Only this one error type is advisory. Each list keeps the input order.
            if (error is FalseSchemaError) {
                warnings.add(error)
            } else {
                hard.add(error)
            }
        }
        return Pair(hard, warnings)
    }

    /**
     * Splits a [ListValidationException] into (hardException?, warnings).
     *
     * Returns null for hardException if all errors are FalseSchemaError (all-warning case).
     */
    fun filterException(exception: ListValidationException): Pair<ListValidationException?, List<ValidationError>> {
        val (hard, warnings) = partitionErrors(exception.errors)
        // The rebuilt exception holds only the hard errors, so warnings travel separately. Null
        // means nothing blocking, which includes empty input.
        val hardException = if (hard.isNotEmpty()) ListValidationException(hard) else null
        return Pair(hardException, warnings)
    }
}
