/*
 * Feeds hand-built HTTP responses through ResponseProcessor and reads back what it stored in a
 * shared ExecutionContext. It checks that an unexpected status is rejected without storing
 * anything, and that an operation without expected statuses accepts any status. It also checks how
 * context paths read JSON, plain-text and empty bodies.
 */
package com.galbevio.hste.extension.crawlplan.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import java.util.List;
import java.util.Map;
import org.apache.commons.httpclient.URI;
import org.junit.jupiter.api.Test;
import org.parosproxy.paros.network.HttpMessage;
import org.parosproxy.paros.network.HttpRequestHeader;

class ResponseProcessorTest {

    private final ResponseProcessor processor = new ResponseProcessor();
    private final ExecutionContext context = new ExecutionContext();

    /**
     * Wraps the status and body in a message for a dummy GET request and processes it for an
     * operation parsed from JSON.
     */
    private void process(String operationJson, int status, String body) throws Exception {
        HttpMessage message = new HttpMessage(new HttpRequestHeader("GET", new URI("http://localhost/", true)));
        message.getResponseHeader().setStatusCode(status);
        message.getResponseBody().setBody(body);
        processor.processResponse(new ObjectMapper().readValue(operationJson, Operation.class), message, context);
    }

    @Test
    void unexpectedStatusIsRejectedAndNotStored() throws Exception {
        assertThrows(ResponseProcessor.ResponseProcessingException.class,
                () -> process("{\"id\": \"a\", \"expected_status\": [200, 201]}", 404, "{\"id\": 1}"));
        assertFalse(context.hasResult("a"));

        // No expected_status is given, so the 500 response is accepted and stored. "b.id" reads
        // the field without a "$." prefix.
        process("{\"id\": \"b\"}", 500, "{\"id\": 2}");
        assertEquals(2, context.resolveContextPath("b.id"));
    }

    @Test
    void storedBodiesAreReadThroughContextPaths() throws Exception {
        // None of the extract_ids paths need to match for the body to be stored and readable.
        process("""
                {"id": "list", "expected_status": [200],
                 "extract_ids": {"first": ["$.missing", "$.items[0].id"], "none": ["$.nope"]}}""",
                200, "{\"items\": [{\"id\": \"x1\", \"tags\": [\"t\"]}, {\"id\": \"x2\"}]}");
        assertEquals("x2", context.resolveContextPath("list.$.items[1].id"));
        // A wildcard path returns the matches as a list.
        assertEquals(List.of("x1", "x2"), context.resolveContextPath("list.$.items[*].id"));
        // items[1] has no tags, so the path gives null rather than an error.
        assertNull(context.resolveContextPath("list.$.items[1].tags"));
        // An operation with no stored result resolves to null.
        assertNull(context.resolveContextPath("other.$.id"));

        // A body that is not JSON is stored as text under "body".
        process("{\"id\": \"text\"}", 200, "OK");
        assertEquals("OK", context.resolveContextPath("text.body"));
        // An empty body is stored as an empty map.
        process("{\"id\": \"empty\"}", 204, "");
        assertEquals(Map.of(), context.resolveContextPath("empty"));
    }
}
