package com.galbevio.hste.extension.crawlplan.execution;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maintains state during crawl plan execution, storing operation results and
 * enabling cross-cluster data flow via context paths.
 *
 * Context path syntax: "operationId.jsonPathExpression" Examples: -
 * "create-account.$.id" → Resolves JSONPath "$.id" from "create-account"
 * operation result - "get-deposits.$.deposits[0].id" → Resolves array access
 * from "get-deposits" result
 */
public class ExecutionContext {
    private static final Logger LOGGER = LogManager.getLogger(ExecutionContext.class);

    /**
     * Keyed by operation ID; storing a second result for the same ID overwrites the first.
     */
    private final Map<String, Object> operationResults;
    private final Configuration jsonPathConfig;
    /**
     * -1 means no context ID was set; the no-argument constructor leaves it at that value.
     */
    private int contextId = -1; // Context ID for this execution session

    /**
     * Creates a new ExecutionContext with empty operation results map.
     */
    public ExecutionContext() {
        this.operationResults = new HashMap<>();
        // Configure JsonPath with leaf-to-null option for missing paths
        this.jsonPathConfig = Configuration.builder().options(Option.DEFAULT_PATH_LEAF_TO_NULL, // Return null instead of
                                                                                               // throwing on missing
                                                                                               // paths
                Option.SUPPRESS_EXCEPTIONS // Suppress exceptions, return null
        ).build();
    }

    /**
     * Creates a new ExecutionContext with a specific context ID.
     *
     * @param contextId Context ID for this execution session
     */
    public ExecutionContext(int contextId) {
        this();
        // this() must run first so the results map and JsonPath configuration exist before the ID
        // is set.
        this.contextId = contextId;
    }

    /**
     * Gets the context ID for this execution session.
     *
     * @return Context ID, or -1 if not set
     */
    public int getContextId() {
        return contextId;
    }

    /**
     * Sets the context ID for this execution session.
     *
     * @param contextId Context ID
     */
    public void setContextId(int contextId) {
        this.contextId = contextId;
    }

    /**
     * Stores the result of an operation execution.
     *
     * @param operationId  Operation identifier (used as key)
     * @param responseData Parsed response data (JSONPath-compatible object structure)
     */
    public void storeResult(String operationId, Object responseData) {
        // A null ID is rejected, but null data is accepted. hasResult can then be true while
        // getResult and resolveContextPath return null.
        if (operationId == null) {
            throw new IllegalArgumentException("Operation ID cannot be null");
        }
        operationResults.put(operationId, responseData);
        LOGGER.debug("Stored result for operation: {}", operationId);
    }

    /**
     * Retrieves the stored result for an operation.
     *
     * @param operationId Operation identifier
     * @return Parsed response data, or null if not found
     */
    public Object getResult(String operationId) {
        return operationResults.get(operationId);
    }

    /**
     * Checks if a result is stored for the given operation.
     *
     * @param operationId Operation identifier
     * @return true if result exists, false otherwise
     */
    public boolean hasResult(String operationId) {
        return operationResults.containsKey(operationId);
    }

    /**
     * Resolves a context path to extract a value from stored results.
     *
     * Supports two formats: 1. "operationId.$.jsonpath" - Extract using JSONPath
     * expression 2. "operationId" - Return entire response object
     *
     * @param contextPath Context path string (e.g., "create-account.$.id")
     * @return Resolved value, or null if path not found
     */
    public Object resolveContextPath(String contextPath) {
        // A whitespace-only path is treated the same as an empty one.
        if (contextPath == null || contextPath.trim().isEmpty()) {
            LOGGER.warn("Context path is null or empty");
            return null;
        }

        // Split into operation ID and JSONPath
        int firstDot = contextPath.indexOf('.');

        // The path is split at the first dot only. "create-account.$.id" gives the ID
        // "create-account" and the expression "$.id", so an operation ID that contains a dot
        // cannot be addressed.
        if (firstDot == -1) {
            // No JSONPath, return entire response
            Object result = getResult(contextPath);
            // A path with no dot returns the whole stored object. A missing operation and one
            // stored as null both return null.
            if (result == null) {
                LOGGER.warn("No result found for operation: {}", contextPath);
            }
            return result;
        }

        String operationId = contextPath.substring(0, firstDot);
        String jsonPathExpression = contextPath.substring(firstDot + 1);

        // Get stored result
        Object operationResult = getResult(operationId);
        if (operationResult == null) {
            LOGGER.warn("No result found for operation: {}", operationId);
            return null;
        }

        try {
            // Ensure JSONPath expression starts with $
            if (!jsonPathExpression.startsWith("$")) {
                // A bare expression gets the root prefix: "create-account.id" becomes "$.id".
                jsonPathExpression = "$." + jsonPathExpression;
            }

            // Parse and evaluate JSONPath
            Object value = JsonPath.using(jsonPathConfig)
                    .parse(operationResult)
                    .read(jsonPathExpression);

            LOGGER.debug("Resolved context path '{}' to: {}", contextPath, value);
            return value;

        } catch (PathNotFoundException e) {
            LOGGER.warn("JSONPath not found in result: {} for operation: {}",
                    jsonPathExpression, operationId);
            return null;
        } catch (Exception e) {
            LOGGER.error("Error resolving context path '{}': {}", contextPath, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Clears all stored operation results.
     */
    public void clear() {
        operationResults.clear();
        LOGGER.debug("Cleared execution context");
    }

    /**
     * Returns the number of stored operation results.
     *
     * @return Count of operations in context
     */
    public int size() {
        return operationResults.size();
    }

    @Override
    public String toString() {
        return "ExecutionContext{" +
                "operationResults=" + operationResults.size() + " operations" +
                '}';
    }
}
