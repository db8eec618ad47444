/*
 * Runs a crawl plan end to end. It validates the caller's global parameter values and stores a
 * copy of them in a fresh shared context. It then runs the plan's root operations as a synthetic
 * cluster, followed by every resource cluster in the order the DependencyResolver returns. All
 * clusters go through one ClusterExecutor and one set of completed operation IDs, so later
 * clusters see the results and completion of earlier ones. Counts of succeeded operations and of
 * fully successful clusters become the summary.
 */
package com.galbevio.hste.extension.crawlplan.execution;

import com.galbevio.hste.extension.crawlplan.CrawlProgressListener;
import com.galbevio.hste.extension.crawlplan.model.CrawlPlanModel;
import com.galbevio.hste.extension.crawlplan.model.GlobalParameterValues;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.model.ResourceCluster;
import com.galbevio.hste.extension.crawlplan.resolver.DependencyResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs a whole crawl plan: the root operations first, then each resource cluster in dependency
 * order, all sharing one ExecutionContext.
 */
public class CrawlPlanExecutor {

    /**
     * Plan variables are stored in the context under this name, so templates read them as
     * {{context.plan_variables.NAME}}.
     */
    private static final String PLAN_VARIABLES = "plan_variables";

    /**
     * Outcome of a run. Root operations count among the operations but not among the clusters.
     */
    public static class ExecutionSummary {
        /**
         * Wall-clock time from before parameter validation to after the last cluster.
         */
        public final long durationMs;
        /**
         * A cluster counts only when every one of its operations succeeded.
         */
        public final int successfulClusters;
        public final int totalClusters;
        public final int successfulOperations;
        /**
         * Taken from the plan, not counted during the run, so it also covers operations that never
         * ran.
         */
        public final int totalOperations;

        public ExecutionSummary(long durationMs, int successfulClusters, int totalClusters,
                int successfulOperations, int totalOperations) {
            this.durationMs = durationMs;
            this.successfulClusters = successfulClusters;
            this.totalClusters = totalClusters;
            this.successfulOperations = successfulOperations;
            this.totalOperations = totalOperations;
        }
    }

    /**
     * @param globalParameterValues user-given values for the plan's global parameters; null when none
     * @throws IllegalArgumentException if a required global parameter is missing or has the wrong type
     */
    public ExecutionSummary execute(CrawlPlanModel plan, String baseUrl, GlobalParameterValues globalParameterValues,
            CrawlProgressListener listener)
            throws DependencyResolver.CircularDependencyException, ClusterExecutor.ClusterExecutionException {
        long start = System.currentTimeMillis();

        // A null argument becomes an empty value set, so validation still reports every required
        // parameter as missing instead of skipping the check.
        GlobalParameterValues values = globalParameterValues != null ? globalParameterValues : new GlobalParameterValues();
        // A plan without metadata passes null global parameters to validate.
        values.validate(plan.getMetadata() != null ? plan.getMetadata().getGlobalParameters() : null);

        ExecutionContext context = new ExecutionContext();
        // A copy of the values is stored, so changes to the caller's object after this point do
        // not reach the context.
        context.storeResult(PLAN_VARIABLES, new HashMap<>(values.getValues()));

        DependencyResolver dependencyResolver = new DependencyResolver();
        ClusterExecutor clusterExecutor = new ClusterExecutor(context, new OperationRequestBuilder(context),
                new ResponseProcessor(), dependencyResolver);
        // Shared by the root run and every cluster run; runCluster fills it, and ClusterExecutor
        // receives it to judge which dependencies are already done.
        Set<String> completedOperationIds = new HashSet<>();

        int successfulOperations = 0;
        // The synthetic "root" cluster exists only when there are root operations; its successes
        // add to the operation count but never to the cluster counts.
        if (!plan.getRootOperations().isEmpty()) {
            ResourceCluster root = new ResourceCluster();
            root.setResourceFamily("root");
            root.setOperations(plan.getRootOperations());
            successfulOperations += runCluster(clusterExecutor, root, baseUrl, listener, completedOperationIds, context);
        }

        int successfulClusters = 0;
        for (ResourceCluster cluster : dependencyResolver.resolveDependencies(plan)) {
            int succeeded = runCluster(clusterExecutor, cluster, baseUrl, listener, completedOperationIds, context);
            successfulOperations += succeeded;
            // For example, a cluster of 2 operations where 1 succeeded adds 1 to
            // successfulOperations but nothing to successfulClusters.
            if (succeeded == cluster.getOperations().size()) {
                successfulClusters++;
            }
        }

        // totalClusters excludes the synthetic root cluster, matching how successfulClusters is
        // counted.
        return new ExecutionSummary(System.currentTimeMillis() - start, successfulClusters,
                plan.getResourceClusters().size(), successfulOperations, plan.getTotalOperations());
    }

    /**
     * Runs one cluster and then marks as completed each of its operations whose result is in the
     * context; it returns the executor's success count.
     */
    private int runCluster(ClusterExecutor clusterExecutor, ResourceCluster cluster, String baseUrl,
            CrawlProgressListener listener, Set<String> completedOperationIds, ExecutionContext context)
            throws ClusterExecutor.ClusterExecutionException {
        int succeeded = clusterExecutor.executeCluster(cluster, baseUrl, listener, completedOperationIds);
        // Only a response that passed processing is stored, so a stored result marks a completed operation.
        for (Operation operation : cluster.getOperations()) {
            if (context.hasResult(operation.getId())) {
                completedOperationIds.add(operation.getId());
            }
        }
        return succeeded;
    }
}
