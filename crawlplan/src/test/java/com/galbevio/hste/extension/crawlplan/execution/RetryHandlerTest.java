/*
 * Tests RetryHandler's decisions together with OperationRequestBuilder. It covers which statuses
 * trigger a retry and how parameter names are found in a 400 body. It also covers how advancing
 * fallback indices in a RetryContext changes the next built URL, including when no parameter is
 * named or the attempts have run out.
 */
package com.galbevio.hste.extension.crawlplan.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.openapi.network.RequestModel;
import java.util.List;
import org.apache.commons.httpclient.URI;
import org.junit.jupiter.api.Test;
import org.parosproxy.paros.network.HttpMessage;
import org.parosproxy.paros.network.HttpRequestHeader;

class RetryHandlerTest {

    private final RetryHandler handler = new RetryHandler();

    private static Operation operation(String json) throws Exception {
        return new ObjectMapper().readValue(json, Operation.class);
    }

    private static HttpMessage response(int status, String body) throws Exception {
        HttpMessage message = new HttpMessage(new HttpRequestHeader("GET", new URI("http://localhost/", true)));
        message.getResponseHeader().setStatusCode(status);
        message.getResponseBody().setBody(body);
        return message;
    }

    @Test
    void retriesOnlyOn400AndFindsTheParametersTheBodyBlames() throws Exception {
        // Only 400 leads to a retry; 422 and 500 do not.
        assertTrue(handler.shouldRetry(response(400, "")));
        assertFalse(handler.shouldRetry(response(422, "")));
        assertFalse(handler.shouldRetry(response(500, "")));

        Operation op = operation("""
                {"id": "o", "request_template": {"path_params": {"user": "1"},
                  "query_params": {"limit": "1", "sort": "a", "page": "1"}}}""");
        // Names come from "field" or "parameter" entries of an errors array, in body order. "x" is
        // dropped because the template has no such parameter.
        assertEquals(List.of("sort", "page"), handler.identifyProblematicParameters(
                response(400, "{\"errors\": [{\"field\": \"sort\"}, {\"parameter\": \"page\"}, {\"field\": \"x\"}]}"), op));
        // A top-level key equal to a parameter name blames that parameter.
        assertEquals(List.of("limit"), handler.identifyProblematicParameters(response(400, "{\"limit\": \"too big\"}"), op));
        // A parameter name appearing in the error text, here "user", is enough.
        assertEquals(List.of("user"), handler.identifyProblematicParameters(response(400, "{\"error\": \"no such user\"}"), op));
        // The match ignores case: "Page" blames page.
        assertEquals(List.of("page"), handler.identifyProblematicParameters(response(400, "Page is required"), op));
        // A body naming no parameter gives an empty list.
        assertEquals(List.of(), handler.identifyProblematicParameters(response(400, "Bad Request"), op));
    }

    @Test
    void advancesEachFallbackListIntoTheBuiltRequestUntilExhausted() throws Exception {
        Operation op = operation("""
                {"id": "list", "method": "get", "path": "/u/{id}/items",
                 "request_template": {"path_params": {"id": ["a b", "c"]},
                   "query_params": {"limit": ["500", "50", "5"], "sort": "name"}}}""");
        OperationRequestBuilder builder = new OperationRequestBuilder(new ExecutionContext());
        RetryHandler.RetryContext retry = new RetryHandler.RetryContext(op);

        // The first build uses index 0 of every list, so id is "a b", encoded as a%20b. The scalar
        // sort is used as is, after limit.
        RequestModel first = builder.build(op, "http://h:1/", "items", retry);
        assertEquals("list", first.getRequestId());
        assertEquals("GET", first.getMethod());
        assertEquals("http://h:1/u/a%20b/items?limit=500&sort=name", first.getUrl());

        // limit moves from index 0 to 1, so the next URL carries 50.
        assertTrue(handler.advanceToNextFallback(retry, List.of("limit")));
        assertEquals("http://h:1/u/a%20b/items?limit=50&sort=name", builder.build(op, "http://h:1", "items", retry).getUrl());
        assertTrue(handler.advanceToNextFallback(retry, List.of("limit")));
        // limit is already at its last entry, "5", and sort has no fallbacks, so nothing advances
        // and false is returned.
        assertFalse(handler.advanceToNextFallback(retry, List.of("limit", "sort")));
        // A failed advance leaves the index at its last position.
        assertEquals(2, handler.getCurrentFallbackIndex(retry, "limit"));

        // nothing named after the attempts ran out: every parameter with a fallback left advances
        for (int i = 0; i < 3; i++) {
            retry.incrementTotalAttempts();
        }
        assertFalse(retry.canRetry());
        // With attempts exhausted and no names given, id advances to "c", while limit stays on its
        // last entry, "5".
        assertTrue(handler.advanceToNextFallback(retry, List.of()));
        assertEquals("http://h:1/u/c/items?limit=5&sort=name", builder.build(op, "http://h:1", "items", retry).getUrl());

        // nothing named and the parameter picked for the attempt is scalar: one with a fallback left advances
        Operation scalarFirst = operation("""
                {"id": "s", "method": "get", "path": "/s", "request_template": {"query_params": {"sort": "name", "limit": ["500", "50"]}}}""");
        RetryHandler.RetryContext scalarRetry = new RetryHandler.RetryContext(scalarFirst);
        // sort comes first and is scalar, yet the call succeeds by advancing limit from 500 to 50.
        assertTrue(handler.advanceToNextFallback(scalarRetry, List.of()));
        assertEquals("http://h:1/s?sort=name&limit=50", builder.build(scalarFirst, "http://h:1", "s", scalarRetry).getUrl());
    }
}
