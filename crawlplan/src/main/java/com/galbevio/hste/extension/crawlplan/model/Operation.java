/*
 * Jackson-bound model of one crawl plan operation, read from snake_case keys. Unknown properties
 * are ignored, and the getters expose the fields unchanged.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One API operation of a crawl plan: what to send, what it needs first and what it should answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Operation {

    @JsonProperty("id")
    private String id;

    @JsonProperty("method")
    private String method;

    /**
     * Path below the base URL; "{name}" segments are filled from the template's path parameters.
     */
    @JsonProperty("path")
    private String path;

    /**
     * Starts as an empty list, so an operation without "depends_on" has no dependencies rather
     * than a null list.
     */
    @JsonProperty("depends_on")
    private List<String> dependsOn = new ArrayList<>();

    /**
     * Left null when the plan omits it; the response tests show such an operation accepting any
     * status, including 500.
     */
    @JsonProperty("expected_status")
    private List<Integer> expectedStatus;

    /**
     * Field name to JSONPath expressions, tried in order.
     */
    @JsonProperty("extract_ids")
    private Map<String, List<String>> extractIds;

    /**
     * Null when the plan has no "request_template"; the request builder then sends only the
     * operation's path.
     */
    @JsonProperty("request_template")
    private RequestTemplate requestTemplate;

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public List<String> getDependsOn() {
        return dependsOn;
    }

    public List<Integer> getExpectedStatus() {
        return expectedStatus;
    }

    public Map<String, List<String>> getExtractIds() {
        return extractIds;
    }

    public RequestTemplate getRequestTemplate() {
        return requestTemplate;
    }
}
