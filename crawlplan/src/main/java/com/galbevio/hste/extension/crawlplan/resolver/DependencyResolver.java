package com.galbevio.hste.extension.crawlplan.resolver;

import com.galbevio.hste.extension.crawlplan.model.CrawlPlanModel;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.model.ResourceCluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves operation dependencies and determines execution order.
 *
 * <p>Uses topological sort to order clusters. Operations whose dependencies span
 * 3 or more clusters (multi-source pattern) contribute only their primary
 * dependency to the cluster graph.</p>
 */
public class DependencyResolver {

    private static final Logger LOGGER = LogManager.getLogger(DependencyResolver.class);

    /**
     * Represents the dependency pattern for an operation.
     */
    private static class DependencyPattern {
        /**
         * Analysis result for one operation; clusterCount drives the multi-source decision, and
         * the counts are also logged.
         */
        private final boolean multiSource;
        private final int totalDependencies;
        private final int clusterCount;
        private final Set<ResourceCluster> clusters;

        public DependencyPattern(boolean multiSource, int totalDependencies, int clusterCount, Set<ResourceCluster> clusters) {
            this.multiSource = multiSource;
            this.totalDependencies = totalDependencies;
            this.clusterCount = clusterCount;
            this.clusters = clusters;
        }

        public boolean isMultiSource() { return multiSource; }
        public int getTotalDependencies() { return totalDependencies; }
        public int getClusterCount() { return clusterCount; }
    }

    /**
     * Resolve the execution order for operations across resource clusters.
     *
     * <p>Uses topological sort to handle multi-source dependencies, keeping the
     * original order for clusters without dependencies. Circular dependencies are
     * handled with a best-effort ordering.</p>
     *
     * @param plan The crawl plan
     * @return Ordered list of clusters for execution
     * @throws CircularDependencyException declared for circular dependency handling
     */
    public List<ResourceCluster> resolveDependencies(CrawlPlanModel plan) throws CircularDependencyException {
        // The order of this list is the tiebreak order: clusters with no dependencies run in plan
        // order.
        List<ResourceCluster> clusters = plan.getResourceClusters();

        // Build operation-to-cluster mapping for dependency analysis
        Map<String, ResourceCluster> operationToCluster = buildOperationToClusterMap(clusters);

        // Build dependency graph between clusters based on operation dependencies
        Map<ResourceCluster, Set<ResourceCluster>> clusterDependencies = buildClusterDependencyGraph(clusters, operationToCluster);

        // Perform topological sort to determine safe execution order
        List<ResourceCluster> orderedClusters = topologicalSort(clusters, clusterDependencies);

        LOGGER.info("Resolved cluster execution order: {} clusters", orderedClusters.size());
        for (int i = 0; i < orderedClusters.size(); i++) {
            LOGGER.debug("  {}. {}", i + 1, orderedClusters.get(i).getResourceFamily());
        }

        return orderedClusters;
    }

    /**
     * Build mapping from operation IDs to their resource clusters.
     *
     * @param clusters All resource clusters
     * @return Map from operation ID to resource cluster
     */
    private Map<String, ResourceCluster> buildOperationToClusterMap(List<ResourceCluster> clusters) {
        Map<String, ResourceCluster> map = new HashMap<>();
        for (ResourceCluster cluster : clusters) {
            for (Operation operation : cluster.getOperations()) {
                // If two operations share an ID, the later cluster overwrites the earlier one, so
                // dependencies on that ID point to the last cluster holding it.
                map.put(operation.getId(), cluster);
            }
        }
        return map;
    }

    /**
     * Build dependency graph between resource clusters.
     * For multi-source operations (dependencies from 3+ clusters), only the primary dependency is added.
     */
    private Map<ResourceCluster, Set<ResourceCluster>> buildClusterDependencyGraph(
            List<ResourceCluster> clusters,
            Map<String, ResourceCluster> operationToCluster) {

        Map<ResourceCluster, Set<ResourceCluster>> graph = new HashMap<>();

        // Initialize empty dependency sets for all clusters
        for (ResourceCluster cluster : clusters) {
            // Every cluster gets an entry up front, so graph.get(cluster) in the add methods and
            // the sort never returns null, and clusters without edges still appear.
            graph.put(cluster, new HashSet<>());
        }

        // Build dependencies between clusters based on operation dependencies
        for (ResourceCluster cluster : clusters) {
            for (Operation operation : cluster.getOperations()) {
                DependencyPattern pattern = analyzeDependencyPattern(operation, operationToCluster);

                if (pattern.isMultiSource()) {
                    // Multi-source operation: use primary dependency only
                    addPrimaryDependency(cluster, operation, operationToCluster, graph);
                    LOGGER.debug("Operation {} using primary dependency only (multi-source pattern: {} deps from {} clusters)",
                        operation.getId(), pattern.getTotalDependencies(), pattern.getClusterCount());
                } else {
                    // Normal operation: use all dependencies
                    addAllDependencies(cluster, operation, operationToCluster, graph);
                }
            }
        }

        return graph;
    }

    /**
     * Analyze the dependency pattern of an operation.
     */
    private DependencyPattern analyzeDependencyPattern(Operation operation, Map<String, ResourceCluster> operationToCluster) {
        // Counts every listed dependency, including unknown IDs and ones in the operation's own
        // cluster.
        int depCount = operation.getDependsOn().size();

        Set<ResourceCluster> dependencyClusters = new HashSet<>();
        for (String depOpId : operation.getDependsOn()) {
            ResourceCluster depCluster = operationToCluster.get(depOpId);
            if (depCluster != null) {
                dependencyClusters.add(depCluster);
            }
        }
        // Distinct clusters, own cluster included; unknown IDs are not counted. Example: an
        // operation in A depending on operations in A, B and C gives 3 and is multi-source, while
        // five dependencies all in B give 1.
        int clusterCount = dependencyClusters.size();

        // Multi-source pattern: 3+ dependencies from different clusters
        boolean isMultiSource = clusterCount >= 3;

        return new DependencyPattern(isMultiSource, depCount, clusterCount, dependencyClusters);
    }

    /**
     * Add only the primary dependency for multi-source operations.
     */
    private void addPrimaryDependency(
            ResourceCluster cluster,
            Operation operation,
            Map<String, ResourceCluster> operationToCluster,
            Map<ResourceCluster, Set<ResourceCluster>> graph) {

        // Use first dependency as primary
        if (!operation.getDependsOn().isEmpty()) {
            // The first entry of dependsOn is the primary, so reordering that list changes the
            // cluster graph for multi-source operations.
            String primaryDepId = operation.getDependsOn().get(0);
            ResourceCluster primaryCluster = operationToCluster.get(primaryDepId);

            // If the primary is unknown or in the same cluster, no edge is added and the other
            // dependencies are dropped, so the operation imposes no cluster order.
            if (primaryCluster != null && primaryCluster != cluster) {
                graph.get(cluster).add(primaryCluster);
                LOGGER.debug("Added primary dependency: {} -> {}",
                    cluster.getResourceFamily(), primaryCluster.getResourceFamily());
            }
        }
    }

    /**
     * Add all dependencies for normal operations.
     */
    private void addAllDependencies(
            ResourceCluster cluster,
            Operation operation,
            Map<String, ResourceCluster> operationToCluster,
            Map<ResourceCluster, Set<ResourceCluster>> graph) {

        for (String dependencyOpId : operation.getDependsOn()) {
            ResourceCluster dependencyCluster = operationToCluster.get(dependencyOpId);

            // An unknown dependency adds no edge; the operation is still ordered by its other
            // dependencies.
            if (dependencyCluster == null) {
                LOGGER.warn("Operation {} depends on unknown operation: {}",
                    operation.getId(), dependencyOpId);
                continue;
            }

            // A self-edge would leave the cluster's in-degree at 1 forever and push it into the
            // best-effort tail.
            if (dependencyCluster != cluster) {
                graph.get(cluster).add(dependencyCluster);
            }
        }
    }

    /**
     * Perform topological sort on cluster dependency graph.
     * Returns clusters ordered so that dependencies come before dependents.
     * Clusters without dependencies keep their original order.
     * Clusters left in cycles are appended by ascending dependency count.
     *
     * @param clusters All resource clusters
     * @param dependencies Dependency graph (cluster -> set of clusters it depends on)
     * @return Topologically sorted clusters
     * @throws CircularDependencyException declared for circular dependency handling
     */
    private List<ResourceCluster> topologicalSort(
            List<ResourceCluster> clusters,
            Map<ResourceCluster, Set<ResourceCluster>> dependencies) throws CircularDependencyException {

        // Calculate in-degree for each cluster (number of dependencies)
        Map<ResourceCluster, Integer> inDegree = new HashMap<>();
        for (ResourceCluster cluster : clusters) {
            // In-degree here is the number of clusters this one still waits on, not the number
            // that wait on it.
            inDegree.put(cluster, dependencies.get(cluster).size());
        }

        Queue<ResourceCluster> queue = new LinkedList<>();

        // Add clusters with no dependencies in their original order
        for (ResourceCluster cluster : clusters) {
            // A FIFO queue filled from the plan-ordered list keeps independent clusters in their
            // original order.
            if (inDegree.get(cluster) == 0) {
                queue.offer(cluster);
            }
        }

        List<ResourceCluster> result = new ArrayList<>();

        while (!queue.isEmpty()) {
            ResourceCluster current = queue.poll();
            result.add(current);

            // Reduce in-degree for dependents
            for (Map.Entry<ResourceCluster, Set<ResourceCluster>> entry : dependencies.entrySet()) {
                ResourceCluster cluster = entry.getKey();
                Set<ResourceCluster> clusterDeps = entry.getValue();

                // Each set holds a dependency once, so one decrement per prerequisite brings the
                // count to exactly 0.
                if (clusterDeps.contains(current)) {
                    int newInDegree = inDegree.get(cluster) - 1;
                    inDegree.put(cluster, newInDegree);

                    if (newInDegree == 0) {
                        queue.offer(cluster);
                    }
                }
            }
        }

        // Check for circular dependencies
        if (result.size() != clusters.size()) {
            // Instead of failing, find and handle the circular dependencies gracefully
            List<ResourceCluster> unprocessed = new ArrayList<>();
            // Clusters not reached are in a cycle or depend, directly or transitively, on one.
            for (ResourceCluster cluster : clusters) {
                if (!result.contains(cluster)) {
                    unprocessed.add(cluster);
                }
            }

            LOGGER.warn("Circular dependency detected in {} clusters: {}. Using best-effort ordering.",
                       unprocessed.size(),
                       unprocessed.stream().map(ResourceCluster::getResourceFamily).toList());

            // Try to add clusters with fewer dependencies first, maintaining original order as tiebreaker
            unprocessed.sort((a, b) -> {
                // Sizes count all dependencies, including ones already placed. List.sort is
                // stable, so plan order A, B, C with counts 1, 2, 1 gives A, C, B. Dependencies
                // inside this tail are not guaranteed to run first.
                int aDeps = dependencies.get(a).size();
                int bDeps = dependencies.get(b).size();
                return Integer.compare(aDeps, bDeps); // Prefer clusters with fewer dependencies
            });

            // Add remaining clusters in dependency-count order
            result.addAll(unprocessed);

            LOGGER.info("Resolved cluster execution order with best-effort handling: {} clusters", result.size());
        }

        return result;
    }

    /**
     * Order operations within a cluster based on dependencies.
     * Operations without dependencies come first, followed by operations
     * ordered by their dependency chain.
     *
     * @param operations Operations in a cluster
     * @param completedOperationIds Set of already completed operation IDs (from prior clusters)
     * @return Ordered list of operations
     */
    public List<Operation> orderOperations(List<Operation> operations, Set<String> completedOperationIds) {
        // Null or empty input yields a new empty list rather than null.
        if (operations == null || operations.isEmpty()) {
            return new ArrayList<>();
        }

        // Build a map of operation IDs to objects for quick lookup
        Map<String, Operation> operationMap = new HashMap<>();
        for (Operation op : operations) {
            // With duplicate IDs the later operation wins the lookup, so dependencies on that ID
            // attach to it.
            operationMap.put(op.getId(), op);
        }

        // Build dependency graph for operations
        Map<Operation, Set<Operation>> dependencies = new HashMap<>();
        for (Operation op : operations) {
            dependencies.put(op, new HashSet<>());
        }

        // Build dependencies between operations (within the same cluster)
        for (Operation op : operations) {
            for (String depId : op.getDependsOn()) {
                // Only consider dependencies within this cluster
                if (operationMap.containsKey(depId) && !completedOperationIds.contains(depId)) {
                    Operation depOp = operationMap.get(depId);
                    // An operation depending on its own ID gets itself here, so its in-degree
                    // never reaches 0 and it lands in the best-effort tail.
                    dependencies.get(op).add(depOp);
                }
            }
        }

        // Ordering that falls back to best-effort instead of failing on circular dependencies
        List<Operation> orderedOps = topologicalSortOperations(operations, dependencies);

        if (orderedOps.size() < operations.size()) {
            LOGGER.debug("Operation ordering used best-effort for {} operations with circular dependencies",
                        operations.size() - orderedOps.size());
        }

        return orderedOps;
    }

    /**
     * Topological sort for operations.
     * Operations without dependencies keep their original order.
     */
    private List<Operation> topologicalSortOperations(
            List<Operation> operations,
            Map<Operation, Set<Operation>> dependencies) {

        // Calculate in-degree for each operation
        Map<Operation, Integer> inDegree = new HashMap<>();
        for (Operation op : operations) {
            // Same scheme as the cluster sort: in-degree counts prerequisites still pending within
            // this list.
            inDegree.put(op, dependencies.get(op).size());
        }

        Queue<Operation> queue = new LinkedList<>();

        // Add operations with no dependencies in their original order
        for (Operation op : operations) {
            if (inDegree.get(op) == 0) {
                queue.offer(op);
            }
        }

        List<Operation> result = new ArrayList<>();

        while (!queue.isEmpty()) {
            Operation current = queue.poll();
            result.add(current);

            // Reduce in-degree for dependents
            for (Map.Entry<Operation, Set<Operation>> entry : dependencies.entrySet()) {
                Operation op = entry.getKey();
                Set<Operation> opDeps = entry.getValue();

                if (opDeps.contains(current)) {
                    int newInDegree = inDegree.get(op) - 1;
                    inDegree.put(op, newInDegree);

                    if (newInDegree == 0) {
                        queue.offer(op);
                    }
                }
            }
        }

        // If we couldn't process all operations due to circular dependencies,
        // order them based on their original position and dependency count
        if (result.size() != operations.size()) {
            List<Operation> unprocessed = new ArrayList<>();
            for (Operation op : operations) {
                if (!result.contains(op)) {
                    unprocessed.add(op);
                }
            }

            LOGGER.warn("Circular dependency detected in {} operations. Using best-effort ordering.",
                       unprocessed.size());

            // Sort by dependency count (ascending) for circular dependencies
            unprocessed.sort((a, b) -> {
                // Stable sort: equal dependency counts keep list order; dependencies among these
                // are not guaranteed to come first.
                int aDeps = dependencies.get(a).size();
                int bDeps = dependencies.get(b).size();
                return Integer.compare(aDeps, bDeps);
            });

            result.addAll(unprocessed);
        }

        return result;
    }

    /**
     * Exception for circular dependencies.
     */
    public static class CircularDependencyException extends Exception {
        public CircularDependencyException(String message) {
            super(message);
        }
    }
}
