/*
 * Wraps the "global_parameters" object of the crawl plan metadata: a detected count, the parameter
 * definitions and a free-text recommendation, with unknown JSON keys ignored.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Contains the global parameters detected from crawl plan metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalParameters {

    @JsonProperty("global_parameters_detected")
    private Integer globalParametersDetected;

    /**
     * Stays null when the key is absent; GlobalParameterValues.validate and
     * CrawlPlanModel.getRequiredGlobalParameters both treat null as having no parameters.
     */
    @JsonProperty("parameters")
    private List<GlobalParameter> parameters;

    /**
     * GlobalParameterValues.validate puts this text in its error message only when a required
     * parameter is missing, not for type errors alone.
     */
    @JsonProperty("recommendation")
    private String recommendation;

    // Getters and Setters

    public Integer getGlobalParametersDetected() {
        return globalParametersDetected;
    }

    public void setGlobalParametersDetected(Integer globalParametersDetected) {
        this.globalParametersDetected = globalParametersDetected;
    }

    public List<GlobalParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<GlobalParameter> parameters) {
        this.parameters = parameters;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    @Override
    public String toString() {
        return "GlobalParameters{" +
                "globalParametersDetected=" + globalParametersDetected +
                ", parameters=" + parameters +
                ", recommendation='" + recommendation + '\'' +
                '}';
    }
}
