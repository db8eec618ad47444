package com.galbevio.hste.extension.crawlplan.execution;

import com.galbevio.hste.extension.crawlplan.CrawlProgressListener;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.model.ResourceCluster;
import com.galbevio.hste.extension.crawlplan.resolver.DependencyResolver;
import com.galbevio.hste.extension.openapi.HistoryPersister;
import com.galbevio.hste.extension.openapi.network.RequestModel;
import com.galbevio.hste.extension.openapi.network.RequesterListener;
import com.galbevio.hste.extension.openapi.network.Requestor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.parosproxy.paros.network.HttpMessage;

/**
 * Executes all operations within a ResourceCluster sequentially.
 *
 * Execution flow for each operation: 1. Build RequestModel with populated URL
 * (context-aware) 2. Execute request using Requestor with history recording
 * enabled 3. Process response and extract IDs 4. Store results in
 * ExecutionContext for next operations
 */
public class ClusterExecutor {
    private static final Logger LOGGER = LogManager.getLogger(ClusterExecutor.class);

    private final ExecutionContext context;
    private final OperationRequestBuilder requestBuilder;
    private final ResponseProcessor responseProcessor;
    private final RetryHandler retryHandler;
    private final DependencyResolver dependencyResolver;

    public ClusterExecutor(ExecutionContext context, OperationRequestBuilder requestBuilder,
            ResponseProcessor responseProcessor, DependencyResolver dependencyResolver) {
        this.context = context;
        this.requestBuilder = requestBuilder;
        this.responseProcessor = responseProcessor;
        // Each ClusterExecutor creates its own RetryHandler; only the context, builder, processor
        // and resolver are passed in.
        this.retryHandler = new RetryHandler();
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Executes all operations in a cluster sequentially.
     *
     * @param cluster               ResourceCluster to execute
     * @param baseUrl               Base URL for API
     * @param progress              Progress listener for updates
     * @param completedOperationIds Set of completed operation IDs for dependency
     *                              checking
     * @return Count of successfully executed operations
     * @throws ClusterExecutionException if cluster execution fails critically
     */
    public int executeCluster(ResourceCluster cluster, String baseUrl, CrawlProgressListener progress,
            Set<String> completedOperationIds) throws ClusterExecutionException {
        if (cluster == null) {
            throw new IllegalArgumentException("Cluster cannot be null");
        }

        String resourceFamily = cluster.getResourceFamily();
        List<Operation> operations = cluster.getOperations();

        // Order operations by dependencies
        List<Operation> orderedOperations = dependencyResolver.orderOperations(operations, completedOperationIds);

        // Debug: Verify ordering preserved all operations
        if (orderedOperations.size() != operations.size()) {
            // The loop below runs over the ordered list, not the cluster's own list. Operations
            // the resolver drops are never executed, and a count mismatch is only logged.
            LOGGER.warn("Operation ordering for cluster {} resulted in different count: {} vs {}",
                    resourceFamily, orderedOperations.size(), operations.size());
        }

        if (progress != null) {
            progress.info(String.format("Starting cluster: %s (%d operations, ordered by dependencies)",
                    resourceFamily, orderedOperations.size()));
        }

        LOGGER.info("Executing cluster: {} with {} operations (ordered by dependencies)",
                resourceFamily, orderedOperations.size());

        // Operations run strictly one at a time, in resolved order, so a later operation can read
        // results that earlier ones stored in the shared context.
        int successCount = 0;

        for (int i = 0; i < orderedOperations.size(); i++) {
            Operation operation = orderedOperations.get(i);
            String operationId = operation.getId();

            // Progress update
            if (progress != null) {
                progress.info(String.format("Operation %d/%d: %s %s",
                        i + 1, orderedOperations.size(),
                        operation.getMethod(), operation.getPath()));
            }

            // A failing operation is logged and reported, and the loop moves on. The return value
            // counts only operations that completed without an exception, so a cluster can return
            // 0 without throwing.
            try {
                executeOperation(operation, baseUrl, resourceFamily, progress);
                successCount++;

                if (progress != null) {
                    progress.info(String.format("Completed operation: %s", operationId));
                }

            } catch (Exception e) {
                String errorMsg = String.format("Failed to execute operation %s: %s",
                        operationId, e.getMessage());
                LOGGER.error(errorMsg, e);

                if (progress != null) {
                    progress.error(errorMsg);
                }

                // Continue with remaining operations instead of failing entire cluster
            }
        }

        if (progress != null) {
            progress.info(String.format("Completed cluster: %s (%d/%d operations succeeded)",
                    resourceFamily, successCount, orderedOperations.size()));
        }

        LOGGER.info("Completed cluster: {} ({}/{} operations succeeded)",
                resourceFamily, successCount, orderedOperations.size());

        return successCount;
    }

    /**
     * Executes a single operation and processes its response.
     *
     * Flow: 1. Build RequestModel 2. Execute request 3. Capture HttpMessage from
     * listener 4. Process response (validate status, extract IDs) 5. Store results
     * in ExecutionContext
     *
     * @param operation       Operation to execute
     * @param baseUrl         Base URL
     * @param resourceFamily  Resource family name
     * @param progress        Progress listener
     * @throws Exception if execution fails
     */
    private void executeOperation(Operation operation, String baseUrl, String resourceFamily,
            CrawlProgressListener progress) throws Exception {
        String operationId = operation.getId();
        LOGGER.debug("Executing operation: {}", operationId);

        // Initialize retry context for this operation
        RetryHandler.RetryContext retryContext = new RetryHandler.RetryContext(operation);

        // Kept outside both loops so the outer catch can decide, from the last response received,
        // whether another full attempt is allowed.
        HttpMessage lastResponse = null;

        // Retry loop
        while (true) {
            // Two loops. The inner loop resends with fallback values while the response warrants a
            // retry. The outer loop restarts everything when an exception is thrown and the last
            // response still permits a retry.
            try {
                HttpMessage response;
                while (true) {
                    // Cleared before each send, so a failed send is never judged by an older response.
                    lastResponse = null;
                    // Step 1: Build RequestModel
                    RequestModel requestModel = requestBuilder.build(operation, baseUrl, resourceFamily, retryContext);

                    // Step 2: Execute request
                    Requestor requestor = new Requestor(3);
                    // Add history persister to record requests in the HTTP history
                    requestor.addListener(new HistoryPersister());
                    // Add response capturer to get the HttpMessage
                    ResponseCapturer responseCapturer = new ResponseCapturer();
                    // A new Requestor and capturer are built on every attempt, so the capturer
                    // only ever holds this attempt's message.
                    requestor.addListener(responseCapturer);

                    // Exactly one request per run; any reported error aborts this attempt with an
                    // exception.
                    List<String> errors = requestor.run(Collections.singletonList(requestModel));

                    if (!errors.isEmpty()) {
                        throw new Exception("Request failed: " + String.join(", ", errors));
                    }

                    // The response is looked up under the operation ID. If no message was stored
                    // under that request ID, the attempt fails instead of processing a null
                    // response.
                    response = responseCapturer.getResponse(operationId);

                    if (response == null) {
                        throw new Exception("No response captured for operation: " + operationId);
                    }

                    lastResponse = response;

                    // Check if we should retry
                    if (!retryHandler.shouldRetry(response) || !retryContext.canRetry()) {
                        // Stop resending when the response does not call for a retry or the retry
                        // context allows no more attempts. The response in hand is then processed
                        // as final.
                        break; // Success or max retries reached
                    }

                    // Increment total attempts for new error
                    retryContext.incrementTotalAttempts();

                    LOGGER.info("Received 400 error for operation {} (attempt {}/3), attempting retry with fallback values",
                            operationId, retryContext.getTotalAttempts());

                    if (progress != null) {
                        progress.info(String.format("Received 400 error, retrying with fallback values (attempt %d/3)",
                                retryContext.getTotalAttempts()));
                    }

                    // Identify problematic parameters
                    List<String> problematicParams = retryHandler.identifyProblematicParameters(response, operation);
                    if (!problematicParams.isEmpty()) {
                        LOGGER.debug("Identified potentially problematic parameters: {}", problematicParams);
                    }

                    // Advance to next fallback values
                    boolean advanced = retryHandler.advanceToNextFallback(retryContext, problematicParams);
                    if (!advanced) {
                        LOGGER.warn("No more fallback values available for operation {}", operationId);
                        // With no fallback left, the current response is kept and processed as
                        // final, even though it called for a retry.
                        break; // No more fallbacks available
                    }

                    LOGGER.info("Advanced to next fallback values, retrying operation");
                }

                // Step 4: Process response
                try {
                    // Only the final response after retries is validated and stored in the
                    // context; earlier attempts are recorded only through the history listener.
                    responseProcessor.processResponse(operation, response, context);

                    // Notify progress listener
                    if (progress != null) {
                        progress.operationExecuted(operationId, response.getResponseHeader().getStatusCode());
                    }
                } catch (ResponseProcessor.ResponseProcessingException e) {
                    // Re-throw wrapped exception; the catch below tells listeners status 0
                    throw new Exception("Response processing failed: " + e.getMessage(), e);
                }

                LOGGER.debug("Successfully executed operation: {}", operationId);
                return;
            } catch (Exception e) {
                // Retry the whole operation while the last response still warrants it
                if (lastResponse != null && retryHandler.shouldRetry(lastResponse) && retryContext.canRetry()) {
                    // Restarts from Step 1 with the same retry context, so attempt counts and
                    // fallback positions carry over into the new attempt.
                    continue;
                }
                if (progress != null) {
                    progress.operationExecuted(operationId, 0);
                }
                // The rethrown exception makes executeCluster count this operation as failed and
                // continue with the next one.
                throw e;
            }
        }
    }

    /**
     * Helper listener to capture the HttpMessage from Requestor execution.
     */
    private static class ResponseCapturer implements RequesterListener {
        /**
         * Keyed by request ID. Messages without a request ID are dropped, and a later message with
         * the same ID replaces the earlier one.
         */
        private final Map<String, HttpMessage> responses = new HashMap<>();

        @Override
        public void handleMessage(HttpMessage message, int initiator) {
            String requestId = message.getRequestId();
            if (requestId != null) {
                responses.put(requestId, message);
            }
        }

        public HttpMessage getResponse(String requestId) {
            return responses.get(requestId);
        }
    }

    /**
     * Exception thrown when cluster execution fails.
     */
    public static class ClusterExecutionException extends Exception {
        public ClusterExecutionException(String message) {
            super(message);
        }

        public ClusterExecutionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
