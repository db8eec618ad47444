/*
 * Runs whole plans against a local HttpServer and checks what the server received, what the
 * listener saw and the returned summary. The first test covers required global parameters, cluster
 * and operation ordering across dependencies, and IDs extracted into later paths. It also covers
 * fallback retries after a 400 and expected-status checks. The second test checks that a retry
 * send that gets no answer ends the operation with status 0.
 */
package com.galbevio.hste.extension.crawlplan.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbevio.hste.extension.crawlplan.CrawlProgressListener;
import com.galbevio.hste.extension.crawlplan.model.CrawlPlanModel;
import com.galbevio.hste.extension.crawlplan.model.GlobalParameterValues;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CrawlPlanRunTest {

    /**
     * The orders cluster is listed first but depends on create-user from users, so it must run
     * after users. Within users, get-user is listed before create-user but depends on it. tenant
     * is required and not derivable, and limit has the fallbacks 500 then 10.
     */
    private static final String PLAN = """
            {"metadata": {"api_name": "Shop", "version": "1",
              "global_parameters": {"parameters": [{"name": "tenant", "param_type": "string", "is_derivable": false}]}},
             "resource_clusters": [
              {"resource_family": "orders", "operations": [
                {"id": "list-orders", "method": "get", "path": "/users/{user_id}/orders", "depends_on": ["create-user"],
                 "expected_status": [200],
                 "request_template": {"path_params": {"user_id": "{{context.create-user.$.id}}"},
                   "query_params": {"limit": ["500", "10"]}}}]},
              {"resource_family": "users", "operations": [
                {"id": "get-user", "method": "GET", "path": "/users/{id}", "depends_on": ["create-user"],
                 "expected_status": [204], "request_template": {"path_params": {"id": "{{context.create-user.$.id}}"}}},
                {"id": "create-user", "method": "POST", "path": "/users", "expected_status": [201],
                 "request_template": {"headers": {"X-Tenant": "{{context.plan_variables.tenant}}"},
                   "body": {"name": "{{faker.name}}"}}}]}]}
            """;

    @Test
    void runsClustersInDependencyOrderWithExtractedIdsAndFallbacks() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Records method, URI and the X-Tenant header, which shows as "null" when the request
            // lacks it.
            seen.add(exchange.getRequestMethod() + " " + uri + " " + exchange.getRequestHeaders().getFirst("X-Tenant"));
            // POST /users gets 201, any URI ending in limit=500 gets 400, and everything else gets
            // 200. Every non-400 body carries id 7, which later paths pick up.
            int status = uri.equals("/users") ? 201 : uri.endsWith("limit=500") ? 400 : 200;
            byte[] body = (status == 400 ? "{\"error\": \"invalid value for limit\"}" : "{\"id\": 7}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CrawlPlanModel plan = CrawlPlanModel.fromJson(PLAN);
            String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            CrawlPlanExecutor executor = new CrawlPlanExecutor();
            CrawlProgressListener quiet = new CrawlProgressListener.NoOp();

            // With no values the required tenant is missing, so validation throws before any
            // request is sent, as the next assertion confirms.
            IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                    () -> executor.execute(plan, baseUrl, null, quiet));
            assertTrue(missing.getMessage().contains("Missing required parameters: [tenant]"));
            assertTrue(seen.isEmpty());

            List<String> executed = new ArrayList<>();
            CrawlPlanExecutor.ExecutionSummary summary = executor.execute(plan, baseUrl,
                    new GlobalParameterValues(Map.of("tenant", "acme")), new CrawlProgressListener.NoOp() {
                        @Override
                        public void operationExecuted(String operationId, int statusCode) {
                            executed.add(operationId + " " + statusCode);
                        }
                    });

            // create-user runs first and alone carries the tenant header. get-user then uses the
            // extracted id 7. list-orders is sent with limit=500, gets 400 and is resent with the
            // fallback 10.
            assertEquals(List.of("POST /users acme", "GET /users/7 null",
                    "GET /users/7/orders?limit=500 null", "GET /users/7/orders?limit=10 null"), seen);
            // Only the final outcome per operation is reported: get-user gets 0 because its 200
            // was rejected, and list-orders reports the 200 from its retry rather than the 400.
            assertEquals(List.of("create-user 201", "get-user 0", "list-orders 200"), executed);
            // get-user answers 200 where 204 is expected, so its cluster fails
            assertEquals(1, summary.successfulClusters);
            assertEquals(2, summary.totalClusters);
            // create-user and list-orders succeed out of 3 operations. Only orders succeeds of the
            // 2 clusters, since users holds the rejected get-user.
            assertEquals(2, summary.successfulOperations);
            assertEquals(3, summary.totalOperations);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aSendThatFailsAfterARetryableResponseEndsTheOperation() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the first attempt, with limit=500, gets a 400 answer.
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().toString().endsWith("limit=500")) {
                byte[] body = "{\"error\": \"invalid value for limit\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, body.length);
                exchange.getResponseBody().write(body);
            }
            // the retry gets no answer: the connection closes
            exchange.close();
        });
        server.start();
        try {
            // The plan declares no global parameters, so passing null values is accepted.
            CrawlPlanModel plan = CrawlPlanModel.fromJson("""
                    {"metadata": {"api_name": "Shop", "version": "1"}, "resource_clusters": [{"resource_family": "items",
                      "operations": [{"id": "list", "method": "GET", "path": "/items", "expected_status": [200],
                        "request_template": {"query_params": {"limit": ["500", "10"]}}}]}]}""");
            List<String> executed = new ArrayList<>();
            // Fails the test if the run takes longer than 20 seconds, for example if the
            // unanswered retry kept the run waiting.
            CrawlPlanExecutor.ExecutionSummary summary = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> new CrawlPlanExecutor().execute(plan, "http://127.0.0.1:" + server.getAddress().getPort(), null,
                            new CrawlProgressListener.NoOp() {
                                @Override
                                public void operationExecuted(String operationId, int statusCode) {
                                    executed.add(operationId + " " + statusCode);
                                }
                            }));
            // The operation is reported once, with 0, after its retry send failed.
            assertEquals(List.of("list 0"), executed);
            assertEquals(0, summary.successfulOperations);
        } finally {
            server.stop(0);
        }
    }
}
