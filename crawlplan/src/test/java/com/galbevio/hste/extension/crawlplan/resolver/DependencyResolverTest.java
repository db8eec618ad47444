/*
 * Checks DependencyResolver's ordering of resource clusters and of operations within one cluster.
 * Plans are built from a compact string syntax. Dependencies on other clusters, on completed
 * operations and within cycles are each covered.
 */
package com.galbevio.hste.extension.crawlplan.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galbevio.hste.extension.crawlplan.model.CrawlPlanModel;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.model.ResourceCluster;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DependencyResolverTest {

    private final DependencyResolver resolver = new DependencyResolver();

    /** Clusters given as "family:op>dep,dep;op" with ';' between operations. */
    private static CrawlPlanModel plan(String... clusters) throws Exception {
        // For example, "b:b1>a2" becomes {"resource_family": "b", "operations": [{"id": "b1",
        // "depends_on": ["a2"]}]}.
        StringBuilder json = new StringBuilder("{\"resource_clusters\": [");
        for (String cluster : clusters) {
            String[] parts = cluster.split(":");
            json.append("{\"resource_family\": \"").append(parts[0]).append("\", \"operations\": [");
            for (String op : parts[1].split(";")) {
                String[] idDeps = op.split(">");
                // "c1,b1" becomes "c1","b1"; an operation without '>' gets an empty depends_on
                // list.
                String deps = idDeps.length > 1 ? "\"" + idDeps[1].replace(",", "\",\"") + "\"" : "";
                json.append("{\"id\": \"").append(idDeps[0]).append("\", \"depends_on\": [").append(deps).append("]},");
            }
            // Drops the comma after the last operation; the same is done after the last cluster
            // below.
            json.setLength(json.length() - 1);
            json.append("]},");
        }
        json.setLength(json.length() - 1);
        return CrawlPlanModel.fromJson(json.append("]}").toString());
    }

    private List<String> clusterOrder(CrawlPlanModel plan) throws Exception {
        return resolver.resolveDependencies(plan).stream().map(ResourceCluster::getResourceFamily).toList();
    }

    private List<String> opOrder(CrawlPlanModel plan, Set<String> completed) {
        // Orders only the first cluster's operations, with the given IDs treated as completed.
        return resolver.orderOperations(plan.getResourceClusters().get(0).getOperations(), completed)
                .stream().map(Operation::getId).toList();
    }

    @Test
    void clustersFollowDependenciesAndKeepPlanOrderOtherwise() throws Exception {
        // b has no dependencies, and c depends only on its own c2, so both keep plan order. a
        // waits for b.
        assertEquals(List.of("b", "c", "a"), clusterOrder(plan("a:a1>b1", "b:b1", "c:c1>c2;c2")));
        // a1 depends on three clusters (its own, c and b): only its first dependency, c, orders it,
        // so b waiting on a is no cycle
        assertEquals(List.of("c", "a", "b"), clusterOrder(plan("a:a1>c1,b1,a2;a2", "b:b1>a2", "c:c1")));
    }

    @Test
    void clustersInCycleComeLastByDependencyCount() throws Exception {
        // d is free and comes first. The cycle clusters follow by dependency count: b has 1, while
        // a and c have 2 and keep plan order between them.
        assertEquals(List.of("d", "b", "a", "c"),
                clusterOrder(plan("a:a1>b1,c1", "b:b1>a1", "c:c1>a1,b1", "d:d1")));
    }

    @Test
    void operationsFollowDependenciesWithinTheCluster() throws Exception {
        // list, create and other have no dependencies and keep plan order; get waits for both of
        // its own.
        assertEquals(List.of("list", "create", "other", "get"),
                opOrder(plan("x:get>create,other;list;create;other"), Set.of()));
        // a completed dependency or one in another cluster does not hold an operation back
        assertEquals(List.of("other", "get"), opOrder(plan("x:get>other,y;other"), Set.of()));
        // With other already completed, get is no longer held back and keeps its plan position.
        assertEquals(List.of("get", "other"), opOrder(plan("x:get>other,y;other"), Set.of("other")));
    }

    @Test
    void operationsInCycleComeLastByDependencyCount() throws Exception {
        // free comes first. p and self each have one dependency and keep plan order, and q has
        // two, so it comes last.
        assertEquals(List.of("free", "p", "self", "q"),
                opOrder(plan("x:q>p,self;p>q;self>self;free"), Set.of()));
    }
}
