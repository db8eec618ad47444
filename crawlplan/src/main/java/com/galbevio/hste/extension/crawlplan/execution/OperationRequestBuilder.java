/*
 * Turns an operation and its request template into a RequestModel. Path parameters are substituted
 * into the path, and query parameters become an encoded query string. The body is resolved and
 * serialised, and the headers are resolved. Values come from a VariableResolver bound to the
 * shared ExecutionContext. List-valued path and query parameters are read at the index held in the
 * retry context, so building again after RetryHandler advances an index yields the next fallback.
 */
package com.galbevio.hste.extension.crawlplan.execution;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbevio.hste.extension.crawlplan.model.Operation;
import com.galbevio.hste.extension.crawlplan.model.RequestTemplate;
import com.galbevio.hste.extension.crawlplan.resolver.VariableResolver;
import com.galbevio.hste.extension.openapi.network.RequestModel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the request for an operation from its template, resolving templates against the
 * ExecutionContext and taking each list-valued parameter's fallback at the index RetryHandler
 * has reached.
 */
public class OperationRequestBuilder {
    private static final Logger LOGGER = LogManager.getLogger(OperationRequestBuilder.class);

    private final VariableResolver variableResolver;
    /**
     * Used only to serialise non-string bodies to JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public OperationRequestBuilder(ExecutionContext context) {
        this.variableResolver = new VariableResolver(context);
    }

    /**
     * The request is tagged with the operation ID, under which ClusterExecutor looks up the response.
     */
    public RequestModel build(Operation operation, String baseUrl, String resourceFamily,
            RetryHandler.RetryContext retryContext) throws JsonProcessingException {
        // Parameter name to current fallback index, read from the retry context on every build so
        // each attempt reflects the latest advance.
        Map<String, Integer> fallbackIndices = retryContext.getParameterAttempts();
        RequestTemplate template = operation.getRequestTemplate();
        String path = operation.getPath();
        StringBuilder query = new StringBuilder();
        Map<String, String> headers = new LinkedHashMap<>();
        String body = null;

        // Without a template the request is the operation's bare path, with no query, headers or
        // body.
        if (template != null) {
            if (template.getPathParams() != null) {
                for (Map.Entry<String, Object> entry : template.getPathParams().entrySet()) {
                    Object value = variableResolver.resolveWithFallbackIndex(entry.getValue(), entry.getKey(), fallbackIndices);
                    // URLEncoder turns a space into "+", which a path would take literally, so "+"
                    // is rewritten to %20. For example, "a b" becomes "a%20b". A literal "+" in
                    // the value was already encoded as %2B, so it is not affected. Every
                    // occurrence of the placeholder is replaced.
                    path = path.replace("{" + entry.getKey() + "}", encode(value).replace("+", "%20"));
                }
            }
            if (template.getQueryParams() != null) {
                for (Map.Entry<String, Object> entry : template.getQueryParams().entrySet()) {
                    Object value = variableResolver.resolveWithFallbackIndex(entry.getValue(), entry.getKey(), fallbackIndices);
                    // The first parameter opens with '?' and the rest join with '&', in template
                    // order. For example, limit=500 and sort=name give "?limit=500&sort=name".
                    // Keys and values are both form-encoded.
                    query.append(query.length() == 0 ? '?' : '&').append(encode(entry.getKey())).append('=').append(encode(value));
                }
            }
            Object resolvedBody = variableResolver.resolveValue(template.getBody());
            // A string body is sent as is with no Content-Type. Any other non-null value is
            // serialised to JSON and marked as application/json.
            if (resolvedBody instanceof String text) {
                body = text;
            } else if (resolvedBody != null) {
                body = objectMapper.writeValueAsString(resolvedBody);
                // Put before the template headers, so a Content-Type in the template replaces this
                // one.
                headers.put("Content-Type", "application/json");
            }
            if (template.getHeaders() != null) {
                // Resolved header values are turned to text with String.valueOf, so a null value
                // is sent as "null".
                variableResolver.resolveMap(template.getHeaders()).forEach((name, value) -> headers.put(name, String.valueOf(value)));
            }
        }

        String url = baseUrl.replaceAll("/+$", "") + path + query;
        LOGGER.debug("Built request for {} in {}: {} {}", operation.getId(), resourceFamily, operation.getMethod(), url);
        // The method is upper-cased, so "get" in the plan is sent as "GET".
        return new RequestModel(operation.getId(), operation.getMethod().toUpperCase(), url, headers, body);
    }

    /**
     * A null value encodes to the empty string rather than "null".
     */
    private static String encode(Object value) {
        return URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
    }
}
