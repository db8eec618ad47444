/*
 * Holds one entry of the crawl plan's global parameter list, filled by Jackson from snake_case
 * JSON keys, with unknown keys skipped instead of failing the load. Its name, type and derivable
 * flag drive the checks in GlobalParameterValues.validate and the required-parameter filter in
 * CrawlPlanModel. Every field is a reference type, so a key missing from the JSON stays null
 * rather than taking a default.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents a global parameter definition from crawl plan metadata.
 * Contains information about parameters that appear across multiple operations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalParameter {

    /**
     * Used as the exact, case-sensitive key when looking up the user's value in
     * GlobalParameterValues.
     */
    @JsonProperty("name")
    private String name;

    @JsonProperty("location")
    private String location;

    /**
     * Checked case-insensitively in GlobalParameterValues.validateType. "integer" must pass
     * Integer.parseInt, "number" must pass Double.parseDouble, and "boolean" must be true or false
     * in any case. "string", any other text, or null skips the check; for example, type "Integer"
     * with value "3.5" gives the error "expects Integer, got: 3.5".
     */
    @JsonProperty("param_type")
    private String paramType;

    /**
     * Boxed so that an absent count reads as null rather than zero.
     */
    @JsonProperty("appears_in_operations")
    private Integer appearsInOperations;

    @JsonProperty("frequency_percent")
    private Double frequencyPercent;

    @JsonProperty("suggested_source")
    private String suggestedSource;

    @JsonProperty("is_in_path_prefix")
    private Boolean isInPathPrefix;

    @JsonProperty("example_operations")
    private List<String> exampleOperations;

    @JsonProperty("example_format")
    private String exampleFormat;

    /**
     * Works as three states: only an explicit false makes the parameter required, both in
     * CrawlPlanModel.getRequiredGlobalParameters and in GlobalParameterValues.validate, while null
     * or true asks for no user value.
     */
    @JsonProperty("is_derivable")
    private Boolean isDerivable;

    // Getters and Setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public Integer getAppearsInOperations() {
        return appearsInOperations;
    }

    public void setAppearsInOperations(Integer appearsInOperations) {
        this.appearsInOperations = appearsInOperations;
    }

    public Double getFrequencyPercent() {
        return frequencyPercent;
    }

    public void setFrequencyPercent(Double frequencyPercent) {
        this.frequencyPercent = frequencyPercent;
    }

    public String getSuggestedSource() {
        return suggestedSource;
    }

    public void setSuggestedSource(String suggestedSource) {
        this.suggestedSource = suggestedSource;
    }

    public Boolean getIsInPathPrefix() {
        return isInPathPrefix;
    }

    public void setIsInPathPrefix(Boolean isInPathPrefix) {
        this.isInPathPrefix = isInPathPrefix;
    }

    public List<String> getExampleOperations() {
        return exampleOperations;
    }

    public void setExampleOperations(List<String> exampleOperations) {
        this.exampleOperations = exampleOperations;
    }

    public String getExampleFormat() {
        return exampleFormat;
    }

    public void setExampleFormat(String exampleFormat) {
        this.exampleFormat = exampleFormat;
    }

    /**
     * May return null, so a caller that negates the result must test for null first, as both shown
     * callers do.
     */
    public Boolean getIsDerivable() {
        return isDerivable;
    }

    public void setIsDerivable(Boolean isDerivable) {
        this.isDerivable = isDerivable;
    }

    @Override
    public String toString() {
        return "GlobalParameter{" +
                "name='" + name + '\'' +
                ", location='" + location + '\'' +
                ", paramType='" + paramType + '\'' +
                ", appearsInOperations=" + appearsInOperations +
                ", frequencyPercent=" + frequencyPercent +
                ", suggestedSource='" + suggestedSource + '\'' +
                ", isInPathPrefix=" + isInPathPrefix +
                ", exampleOperations=" + exampleOperations +
                ", exampleFormat='" + exampleFormat + '\'' +
                ", isDerivable=" + isDerivable +
                '}';
    }
}
