package com.galbevio.hste.extension.crawlplan.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.resolver.FakerDataGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.parosproxy.paros.network.HttpMessage;

/**
 * Processes HTTP responses, extracting IDs and storing results in
 * ExecutionContext.
 *
 * Response processing flow: 1. Validate response status code against expected
 * values 2. Parse response body as JSON object 3. Store parsed result in
 * ExecutionContext 4. Extract IDs using configured JSONPath expressions and log
 * them for debugging/tracing
 */
public class ResponseProcessor {
    private static final Logger LOGGER = LogManager.getLogger(ResponseProcessor.class);

    private final ObjectMapper objectMapper;
    private final FakerDataGenerator fakerGenerator;

    public ResponseProcessor() {
        this.objectMapper = new ObjectMapper();
        this.fakerGenerator = new FakerDataGenerator();
    }

    /**
     * Exception thrown when a response does not have an expected status code.
     */
    public static class ResponseProcessingException extends Exception {
        public ResponseProcessingException(String message) {
            super(message);
        }

        public ResponseProcessingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Processes an HTTP response for an operation.
     *
     * Steps: 1. Validate response status code 2. Parse response body to JSON object
     * 3. Store in ExecutionContext for context path resolution 4. Extract IDs
     * using JSONPath expressions
     *
     * @param operation Operation that generated the response
     * @param response  HttpMessage containing the response
     * @param context   ExecutionContext for storing results
     * @throws ResponseProcessingException if the status code is not expected
     */
    public void processResponse(Operation operation, HttpMessage response, ExecutionContext context)
            throws ResponseProcessingException {
        if (operation == null) {
            throw new IllegalArgumentException("Operation cannot be null");
        }
        if (response == null) {
            throw new IllegalArgumentException("Response cannot be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        String operationId = operation.getId();
        LOGGER.debug("Processing response for operation: {}", operationId);

        // Step 1: Validate status code
        int statusCode = response.getResponseHeader().getStatusCode();
        // The status is checked before parsing, so a rejected response is never stored. Context
        // paths pointing at this operation then resolve to null.
        validateStatusCode(operation, statusCode);

        // Step 2: Parse response body as JSON
        Object responseData = parseResponseBody(response, operationId);

        // Step 3: Store in context
        context.storeResult(operationId, responseData);

        // Step 4: Extract IDs (for logging/tracing)
        extractAndLogIds(operation, responseData);

        // Extracted IDs are only logged and counted, not stored. Later operations reach response
        // data through context paths on the stored result.
        LOGGER.debug("Successfully processed response for operation: {}", operationId);
    }

    /**
     * Validates HTTP status code against operation's expected status codes.
     *
     * @param operation  Operation definition
     * @param statusCode Actual HTTP status code
     * @throws ResponseProcessingException if status code not in expected list
     */
    private void validateStatusCode(Operation operation, int statusCode) throws ResponseProcessingException {
        List<Integer> expectedStatus = operation.getExpectedStatus();

        // A null or empty list accepts every status code, including error statuses.
        if (expectedStatus == null || expectedStatus.isEmpty()) {
            LOGGER.debug("No expected status codes defined for operation: {}", operation.getId());
            return; // No validation required
        }

        // The int status is boxed to Integer, so the check matches by value.
        if (!expectedStatus.contains(statusCode)) {
            String message = String.format("Unexpected status code %d for operation %s, expected one of: %s",
                    statusCode, operation.getId(), expectedStatus);
            LOGGER.error(message);
            throw new ResponseProcessingException(message);
        }

        LOGGER.debug("Status code {} matches expected for operation: {}", statusCode, operation.getId());
    }

    /**
     * Parses HTTP response body as JSON object.
     *
     * If body is empty or not valid JSON, returns empty object or wraps raw text.
     *
     * @param response    HttpMessage containing response
     * @param operationId Operation ID (for logging)
     * @return Parsed JSON object (HashMap, List, or primitive)
     */
    private Object parseResponseBody(HttpMessage response, String operationId) {
        String responseBody = response.getResponseBody().toString();

        if (responseBody == null || responseBody.trim().isEmpty()) {
            LOGGER.debug("Empty response body for operation: {}", operationId);
            // An empty body is stored as an empty map, so the stored result is always a non-null
            // object that JSONPath can be evaluated on.
            return new HashMap<String, Object>(); // Return empty map for JSONPath compatibility
        }

        try {
            // Try to parse as JSON
            return objectMapper.readValue(responseBody, Object.class);

        } catch (Exception e) {
            // A body that is not JSON is stored as a map. A plain-text body "OK" becomes {"body":
            // "OK"}, which a context path like "op.$.body" can still read.
            LOGGER.warn("Failed to parse response body as JSON for operation {}: {}",
                    operationId, e.getMessage());

            // Return wrapped text for non-JSON responses
            Map<String, Object> wrapped = new HashMap<>();
            wrapped.put("body", responseBody);
            return wrapped;
        }
    }

    /**
     * Extracts IDs from response using configured JSONPath expressions.
     *
     * Extraction process: - For each extract field, evaluate all JSONPath
     * expressions in order until one succeeds (returns non-null) - This handles
     * cases where different response formats exist (e.g., 201 vs 200 responses) -
     * If every expression fails, a generated UUID is used as fallback
     * - Log extracted values for debugging
     *
     * @param operation    Operation with extract rules
     * @param responseData Parsed response data
     */
    private void extractAndLogIds(Operation operation, Object responseData) {
        Map<String, List<String>> extractIds = operation.getExtractIds();

        if (extractIds == null || extractIds.isEmpty()) {
            LOGGER.debug("No IDs to extract for operation: {}", operation.getId());
            return;
        }

        int extractedCount = 0;
        for (Map.Entry<String, List<String>> entry : extractIds.entrySet()) {
            String fieldName = entry.getKey();
            List<String> jsonPaths = entry.getValue();

            // A field with no expressions is skipped entirely and gets no fallback value.
            if (jsonPaths == null || jsonPaths.isEmpty()) {
                LOGGER.warn("No JSONPath expressions defined for field '{}' in operation: {}",
                        fieldName, operation.getId());
                continue;
            }

            // Try each JSONPath expression in order until one succeeds
            Object extractedValue = null;
            String successfulPath = null;

            for (String jsonPath : jsonPaths) {
                try {
                    // This uses JsonPath's default configuration, not the leaf-to-null one in
                    // ExecutionContext, so a missing path throws and is caught below.
                    Object value = JsonPath.read(responseData, jsonPath);
                    // A path that exists but holds JSON null counts as a miss, and the next
                    // expression is tried.
                    if (value != null) {
                        // Success: use this path
                        extractedValue = value;
                        successfulPath = jsonPath;
                        LOGGER.debug("Extracted '{}' = '{}' using JSONPath '{}' from operation: {}",
                                fieldName, value, jsonPath, operation.getId());
                        break;
                    }
                } catch (Exception e) {
                    LOGGER.debug("JSONPath '{}' failed for field '{}' in operation {}: {}",
                            jsonPath, fieldName, operation.getId(), e.getMessage());
                    // Continue to next expression
                }
            }

            if (extractedValue == null) {
                // Every expression missed, so a value generated for "uuid" stands in for the
                // field.
                extractedValue = fakerGenerator.generate("uuid");
                LOGGER.debug("All JSONPath expressions failed for field '{}' in operation: {}, using faker fallback: {}",
                        fieldName, operation.getId(), extractedValue);
            }

            // Fallback values are counted too, so the logged total can exceed the number of IDs
            // actually found in the response.
            if (extractedValue != null) {
                extractedCount++;
            }
        }

        LOGGER.info("Extracted {} IDs from operation: {}", extractedCount, operation.getId());
    }
}
