package com.galbevio.hste.extension.crawlplan.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.model.RequestTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.parosproxy.paros.network.HttpMessage;

/**
 * Handles retry logic for 400 Bad Request responses.
 * Implements a three-stage fallback strategy with hybrid parameter identification.
 */
public class RetryHandler {
    private static final Logger LOGGER = LogManager.getLogger(RetryHandler.class);
    /**
     * Caps an operation's total attempts in canRetry. It also limits how long
     * advanceToNextFallback picks one parameter at a time when none were identified.
     */
    private static final int MAX_RETRIES = 3;

    private final ObjectMapper objectMapper;

    public RetryHandler() {
        // One mapper is built here and reused for every response this handler parses.
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Tracks retry attempts for an operation.
     */
    public static class RetryContext {
        private final Operation operation;
        private final Map<String, Integer> parameterAttempts; // Tracks which fallback level each parameter is on
        private int totalAttempts;

        public RetryContext(Operation operation) {
            this.operation = operation;
            this.parameterAttempts = new HashMap<>();
            this.totalAttempts = 0;
        }

        public Operation getOperation() {
            return operation;
        }

        public int getTotalAttempts() {
            return totalAttempts;
        }

        public void incrementTotalAttempts() {
            this.totalAttempts++;
        }

        /**
         * Level 0 is the first entry in a parameter's fallback list. A name that was never
         * advanced reads as 0.
         */
        public int getParameterAttempt(String paramName) {
            return parameterAttempts.getOrDefault(paramName, 0);
        }

        public void incrementParameterAttempt(String paramName) {
            int current = parameterAttempts.getOrDefault(paramName, 0);
            parameterAttempts.put(paramName, current + 1);
        }

        public Map<String, Integer> getParameterAttempts() {
            return parameterAttempts;
        }

        /**
         * Nothing in this class increments totalAttempts, so the caller must call
         * incrementTotalAttempts for this limit to take effect. With MAX_RETRIES at 3, counts 0, 1
         * and 2 allow a retry and 3 does not.
         */
        public boolean canRetry() {
            return totalAttempts < MAX_RETRIES;
        }
    }

    /**
     * Determines if a response should trigger a retry attempt.
     *
     * @param response The HTTP response message
     * @return true if the response is a 400 Bad Request, false otherwise
     */
    public boolean shouldRetry(HttpMessage response) {
        int statusCode = response.getResponseHeader().getStatusCode();
        // Only exactly 400 triggers a retry. Other 4xx and all 5xx codes do not.
        return statusCode == 400;
    }

    /**
     * Uses hybrid approach to identify problematic parameters from 400 response.
     * Strategy:
     * 1. Try to parse response body as JSON
     * 2. Look for parameter names in response body
     * 3. If unable to identify specific parameters, return empty list (will try all parameters)
     *
     * @param response The HTTP response message
     * @param operation The operation being executed
     * @return List of parameter names that appear to be problematic
     */
    public List<String> identifyProblematicParameters(HttpMessage response, Operation operation) {
        List<String> problematicParams = new ArrayList<>();
        String responseBody = response.getResponseBody().toString();

        if (responseBody == null || responseBody.trim().isEmpty()) {
            LOGGER.debug("Empty error response, cannot identify problematic parameters");
            return problematicParams;
        }

        // Only the first 200 characters are logged, so a large error body does not flood the debug
        // log.
        LOGGER.debug("Analyzing error response: {}", responseBody.substring(0, Math.min(200, responseBody.length())));

        // Get all parameter names from request template
        RequestTemplate template = operation.getRequestTemplate();
        // Only path and query parameter names become candidates. Nothing else in the template is
        // ever reported.
        List<String> allParamNames = new ArrayList<>();
        if (template != null) {
            if (template.getPathParams() != null) {
                allParamNames.addAll(template.getPathParams().keySet());
            }
            if (template.getQueryParams() != null) {
                allParamNames.addAll(template.getQueryParams().keySet());
            }
        }

        // Try to parse as JSON and extract parameter names mentioned in error
        try {
            // If the body does not parse, the exception is swallowed and only the text scan below
            // runs. For JSON bodies both checks run and their results are combined.
            Object parsed = objectMapper.readValue(responseBody, Object.class);
            // The JSON step may return the same name more than once, for example from both "error"
            // and a top-level key. The text loop below only avoids adding names already in the
            // list.
            problematicParams.addAll(extractParamNamesFromJson(parsed, allParamNames));
        } catch (Exception e) {
            LOGGER.debug("Response not valid JSON, using text pattern matching");
        }

        // Check if any parameter names are mentioned in the response body
        for (String paramName : allParamNames) {
            if (responseBodyMentionsParameter(responseBody, paramName)) {
                if (!problematicParams.contains(paramName)) {
                    problematicParams.add(paramName);
                    LOGGER.debug("Identified problematic parameter from text analysis: {}", paramName);
                }
            }
        }

        // If we couldn't identify specific parameters, return empty list
        if (problematicParams.isEmpty()) {
            LOGGER.debug("Could not identify specific problematic parameters, will try all parameters");
        }

        // An empty list means the cause is unknown. advanceToNextFallback then chooses the
        // parameters itself.
        return problematicParams;
    }

    /**
     * Extracts parameter names from JSON error responses.
     */
    private List<String> extractParamNamesFromJson(Object parsed, List<String> candidateParams) {
        List<String> found = new ArrayList<>();

        // Only a top-level JSON object is inspected. A top-level array or scalar yields no names.
        if (parsed instanceof Map<?, ?> map) {
            // Look for common error field patterns
            Object error = map.get("error");
            if (error != null) {
                String errorStr = error.toString();
                for (String param : candidateParams) {
                    // This is a plain, case-sensitive substring test, so a parameter named "id"
                    // also matches the word "invalid".
                    if (errorStr.contains(param)) {
                        found.add(param);
                    }
                }
            }

            // Look for "errors" array
            Object errors = map.get("errors");
            if (errors instanceof List<?> errorList) {
                for (Object errorObj : errorList) {
                    if (errorObj instanceof Map<?, ?> errorMap) {
                        // "field" takes precedence over "parameter" when both are present. The
                        // value must equal a candidate name exactly.
                        Object field = errorMap.get("field");
                        if (field == null) {
                            field = errorMap.get("parameter");
                        }
                        if (field != null && candidateParams.contains(field.toString())) {
                            found.add(field.toString());
                        }
                    }
                }
            }

            // Check if response has fields matching parameter names
            for (String param : candidateParams) {
                // A top-level key equal to a parameter name counts whatever its value, as in
                // {"limit": "must be positive"}.
                if (map.containsKey(param)) {
                    found.add(param);
                }
            }
        }

        return found;
    }

    /**
     * Checks if the response body mentions a specific parameter name.
     */
    private boolean responseBodyMentionsParameter(String responseBody, String paramName) {
        String lowerBody = responseBody.toLowerCase();
        String lowerParam = paramName.toLowerCase();

        // The parameter must appear within 50 characters of an error indicator, in either order
        String[] errorIndicators = {"invalid", "required", "missing", "not found", "incorrect", "bad", "error"};
        for (String indicator : errorIndicators) {
            // For parameter "limit", both "invalid value for limit" and "limit is required" match.
            // Pattern.quote keeps regex characters in names literal. Without DOTALL, ".{0,50}"
            // does not cross a line break.
            Pattern pattern = Pattern.compile("(" + Pattern.quote(indicator) + ".{0,50}" + Pattern.quote(lowerParam)
                    + ")|(" + Pattern.quote(lowerParam) + ".{0,50}" + Pattern.quote(indicator) + ")",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(lowerBody);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances to the next fallback level for problematic parameters.
     *
     * @param retryContext The retry context tracking attempts
     * @param problematicParams List of parameter names to retry (empty = all parameters)
     * @return true if at least one parameter was advanced, false if all exhausted
     */
    public boolean advanceToNextFallback(RetryContext retryContext, List<String> problematicParams) {
        Operation operation = retryContext.getOperation();
        RequestTemplate template = operation.getRequestTemplate();

        if (template == null) {
            return false;
        }

        boolean advanced = false;

        // If problematicParams is empty, try to determine which parameter to advance based on attempt number
        // Use a progressive strategy: advance one parameter at a time
        if (problematicParams.isEmpty() && retryContext.getTotalAttempts() < MAX_RETRIES) {
            List<String> selected = selectParametersForRetry(template, retryContext.getTotalAttempts());
            // When the parameter picked for this attempt has no fallback left, every parameter is a
            // target below.
            if (!selected.isEmpty() && advanceToNextFallback(retryContext, selected)) {
                return true;
            }
        }

        // Try to advance each problematic parameter
        if (template.getPathParams() != null) {
            for (Map.Entry<String, Object> entry : template.getPathParams().entrySet()) {
                String paramName = entry.getKey();
                // If the list is still empty here, every parameter is a target.
                if (problematicParams.isEmpty() || problematicParams.contains(paramName)) {
                    // Path and query parameters share one counter per name in RetryContext.
                    // Several parameters can advance in one call.
                    if (advanceParameter(paramName, entry.getValue(), retryContext)) {
                        advanced = true;
                        LOGGER.info("Advanced to next fallback for path parameter: {}", paramName);
                    }
                }
            }
        }

        if (template.getQueryParams() != null) {
            for (Map.Entry<String, Object> entry : template.getQueryParams().entrySet()) {
                String paramName = entry.getKey();
                if (problematicParams.isEmpty() || problematicParams.contains(paramName)) {
                    if (advanceParameter(paramName, entry.getValue(), retryContext)) {
                        advanced = true;
                        LOGGER.info("Advanced to next fallback for query parameter: {}", paramName);
                    }
                }
            }
        }

        // False means no targeted parameter had an unused fallback left.
        return advanced;
    }

    /**
     * Selects which parameters to retry based on attempt number when we can't identify specific problematic params.
     * Strategy: Progressively try parameters one at a time in order.
     */
    private List<String> selectParametersForRetry(RequestTemplate template, int attemptNumber) {
        List<String> allParams = new ArrayList<>();

        if (template.getPathParams() != null) {
            allParams.addAll(template.getPathParams().keySet());
        }
        if (template.getQueryParams() != null) {
            allParams.addAll(template.getQueryParams().keySet());
        }

        // Try one parameter at a time based on attempt number
        if (attemptNumber < allParams.size()) {
            List<String> selected = new ArrayList<>();
            selected.add(allParams.get(attemptNumber));
            return selected;
        }

        // If we've exhausted all parameters, try all of them
        return allParams;
    }

    /**
     * Advances a single parameter to its next fallback value.
     *
     * @param paramName The parameter name
     * @param currentValue The current parameter value/fallbacks list
     * @param retryContext The retry context
     * @return true if advanced to next fallback, false if exhausted
     */
    @SuppressWarnings("unchecked")
    private boolean advanceParameter(String paramName, Object currentValue, RetryContext retryContext) {
        // Only list-valued parameters have fallbacks. A scalar value can never advance.
        if (!(currentValue instanceof List)) {
            return false;
        }

        List<Object> fallbacks = (List<Object>) currentValue;
        int currentAttempt = retryContext.getParameterAttempt(paramName);

        // This keeps the index inside the list. With 3 fallbacks the levels go 0, 1, 2 and then
        // stop.
        if (currentAttempt + 1 < fallbacks.size()) {
            retryContext.incrementParameterAttempt(paramName);
            // The number logged is the new 0-based index, so "#2/3" means the last of three.
            LOGGER.debug("Parameter {} advanced to fallback #{}/{}",
                paramName, currentAttempt + 1, fallbacks.size());
            return true;
        }

        return false;
    }

    /**
     * Gets the current fallback index for a parameter.
     *
     * @param retryContext The retry context
     * @param paramName The parameter name
     * @return The current fallback index (0-based)
     */
    public int getCurrentFallbackIndex(RetryContext retryContext, String paramName) {
        // This is an index into the parameter's fallback list, 0 until the parameter is first
        // advanced.
        return retryContext.getParameterAttempt(paramName);
    }
}
