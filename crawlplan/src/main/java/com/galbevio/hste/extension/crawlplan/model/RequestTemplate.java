/*
 * Holds the four parts of a request as raw JSON values, each null when the plan leaves it out.
 * Unknown properties are ignored. Templates inside the values are resolved only when
 * OperationRequestBuilder builds a request.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * What an operation's request carries. Values may hold {{context...}} and {{faker...}} templates;
 * a list-valued path or query parameter is a list of fallback values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestTemplate {

    @JsonProperty("path_params")
    private Map<String, Object> pathParams;

    @JsonProperty("query_params")
    private Map<String, Object> queryParams;

    @JsonProperty("headers")
    private Map<String, Object> headers;

    /**
     * May be a string, a map or a list as read; the builder sends a string as is and serialises
     * anything else to JSON.
     */
    @JsonProperty("body")
    private Object body;

    public Map<String, Object> getPathParams() {
        return pathParams;
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }
}
