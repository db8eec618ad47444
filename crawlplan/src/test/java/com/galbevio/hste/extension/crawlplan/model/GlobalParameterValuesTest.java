/*
 * Checks GlobalParameterValues.validate against a plan's declared global parameters. Missing
 * required values and values that do not fit their declared type are reported together in one
 * IllegalArgumentException. Parameters that are only derivable, or whose type is unknown, are not
 * reported.
 */
package com.galbevio.hste.extension.crawlplan.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class GlobalParameterValuesTest {

    @Test
    void requiredParametersAndTypesAreCheckedTogether() throws Exception {
        CrawlPlanModel plan = CrawlPlanModel.fromJson("""
                {"metadata": {"global_parameters": {"recommendation": "Ask the owner.", "parameters": [
                  {"name": "count", "param_type": "integer", "is_derivable": false},
                  {"name": "name", "param_type": "string", "is_derivable": false},
                  {"name": "ratio", "param_type": "number", "is_derivable": true},
                  {"name": "flag", "param_type": "Boolean"},
                  {"name": "odd", "param_type": "uuid"}]}}}""");
        GlobalParameters parameters = plan.getMetadata().getGlobalParameters();
        // Only count and name are required. flag has no is_derivable at all, and it does not count
        // as required.
        assertEquals(2, plan.getRequiredGlobalParameters().size());

        // name " " counts as missing, count "x" is no integer and flag "yes" is no boolean. ratio
        // "1e3" passes as a number, and odd's unknown type "uuid" is not checked.
        String message = assertThrows(IllegalArgumentException.class, () -> new GlobalParameterValues(
                Map.of("count", "x", "name", " ", "ratio", "1e3", "flag", "yes", "odd", "?")).validate(parameters))
                .getMessage();
        assertTrue(message.contains("Missing required parameters: [name]"), message);
        // The plan's recommendation text is added when required values are missing.
        assertTrue(message.contains("Recommendation: Ask the owner."), message);
        assertTrue(message.contains("Parameter 'count' expects integer, got: x"), message);
        assertTrue(message.contains("Parameter 'flag' expects boolean (true/false), got: yes"), message);
        assertFalse(message.contains("ratio") || message.contains("odd"), message);

        // "1.5" is rejected for integer. With nothing missing, the message has neither a missing
        // list nor the recommendation.
        message = assertThrows(IllegalArgumentException.class,
                () -> new GlobalParameterValues(Map.of("count", "1.5", "name", "n")).validate(parameters)).getMessage();
        assertFalse(message.contains("Missing") || message.contains("Recommendation"), message);

        // The boolean check ignores case, so "TRUE" passes, and the unrequired ratio may be
        // absent.
        assertDoesNotThrow(() -> new GlobalParameterValues(Map.of("count", "3", "name", "n", "flag", "TRUE")).validate(parameters));
        // No values against no declared parameters passes.
        assertDoesNotThrow(() -> new GlobalParameterValues().validate(new GlobalParameters()));
    }
}
