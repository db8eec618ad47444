/*
 * Maps the crawl plan's "metadata" JSON object, which CrawlPlanModel deserializes with a plain
 * ObjectMapper. Unknown keys are ignored, and any key left out leaves its field null. The nested
 * score, issue, parameter-family and global-parameter types are bound the same way, so the whole
 * metadata tree is built in one readValue call.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents metadata information for a crawl plan.
 * Contains API identification, versioning, and origin information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata {

    @JsonProperty("api_name")
    private String apiName;

    @JsonProperty("version")
    private String version;

    /**
     * Kept as the raw JSON string; nothing here parses or checks it as a timestamp.
     */
    @JsonProperty("generated_at")
    private String generatedAt;

    /**
     * Stored exactly as given; this class does not compute or verify the hash.
     */
    @JsonProperty("oas_sha256")
    private String oasSha256;

    @JsonProperty("quality_score")
    private QualityScore qualityScore;

    @JsonProperty("quality_issues")
    private List<QualityIssue> qualityIssues;

    @JsonProperty("parameter_families")
    private List<ParameterFamily> parameterFamilies;

    /**
     * The route by which required user inputs are found:
     * CrawlPlanModel.getRequiredGlobalParameters reads it and returns an empty list when this or
     * its parameter list is null.
     */
    @JsonProperty("global_parameters")
    private GlobalParameters globalParameters;

    // Getters and Setters

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(String generatedAt) {
        this.generatedAt = generatedAt;
    }

    public String getOasSha256() {
        return oasSha256;
    }

    public void setOasSha256(String oasSha256) {
        this.oasSha256 = oasSha256;
    }

    public QualityScore getQualityScore() {
        return qualityScore;
    }

    public void setQualityScore(QualityScore qualityScore) {
        this.qualityScore = qualityScore;
    }

    public List<QualityIssue> getQualityIssues() {
        return qualityIssues;
    }

    public void setQualityIssues(List<QualityIssue> qualityIssues) {
        this.qualityIssues = qualityIssues;
    }

    public List<ParameterFamily> getParameterFamilies() {
        return parameterFamilies;
    }

    public void setParameterFamilies(List<ParameterFamily> parameterFamilies) {
        this.parameterFamilies = parameterFamilies;
    }

    public GlobalParameters getGlobalParameters() {
        return globalParameters;
    }

    public void setGlobalParameters(GlobalParameters globalParameters) {
        this.globalParameters = globalParameters;
    }

    /**
     * Nests the toString output of each child object, so the full global parameter list appears in
     * one line.
     */
    @Override
    public String toString() {
        return "Metadata{" +
                "apiName='" + apiName + '\'' +
                ", version='" + version + '\'' +
                ", generatedAt='" + generatedAt + '\'' +
                ", oasSha256='" + oasSha256 + '\'' +
                ", qualityScore=" + qualityScore +
                ", qualityIssues=" + qualityIssues +
                ", parameterFamilies=" + parameterFamilies +
                ", globalParameters=" + globalParameters +
                '}';
    }
}
