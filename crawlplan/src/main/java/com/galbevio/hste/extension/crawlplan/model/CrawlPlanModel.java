package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Root model class for crawl plan JSON structure.
 * Provides factory methods for loading crawl plans from JSON strings or files.
 */
public class CrawlPlanModel {

    @JsonProperty("metadata")
    private Metadata metadata;

    /**
     * An absent key leaves this empty default, so size() calls in this class do not meet null.
     */
    @JsonProperty("root_operations")
    private List<Operation> rootOperations = new ArrayList<>();

    @JsonProperty("resource_clusters")
    private List<ResourceCluster> resourceClusters = new ArrayList<>();

    /**
     * Static factory method to deserialize a CrawlPlanModel from JSON string.
     *
     * @param json the JSON string representation of the crawl plan
     * @return a CrawlPlanModel object
     * @throws IOException if JSON parsing fails
     */
    public static CrawlPlanModel fromJson(String json) throws IOException {
        // CrawlPlanModel has no @JsonIgnoreProperties, so with default mapper settings an unknown
        // top-level key makes parsing throw. Nested model classes ignore unknown keys.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, CrawlPlanModel.class);
    }

    /**
     * Static factory method to deserialize a CrawlPlanModel from a JSON file.
     *
     * @param file the file containing the crawl plan JSON
     * @return a CrawlPlanModel object
     * @throws IOException if file reading or JSON parsing fails
     */
    public static CrawlPlanModel fromFile(File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(file, CrawlPlanModel.class);
    }

    /**
     * Static factory method to deserialize a CrawlPlanModel from a file path.
     *
     * @param filePath the path to the JSON file
     * @return a CrawlPlanModel object
     * @throws IOException if file reading or JSON parsing fails
     */
    public static CrawlPlanModel fromFile(String filePath) throws IOException {
        // A relative path resolves against the process working directory.
        return fromFile(new File(filePath));
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public List<Operation> getRootOperations() {
        return rootOperations;
    }

    public void setRootOperations(List<Operation> rootOperations) {
        // Null is replaced with an empty list, which keeps getTotalOperations and toString
        // working.
        this.rootOperations = rootOperations != null ? rootOperations : new ArrayList<>();
    }

    public List<ResourceCluster> getResourceClusters() {
        return resourceClusters;
    }

    public void setResourceClusters(List<ResourceCluster> resourceClusters) {
        this.resourceClusters = resourceClusters != null ? resourceClusters : new ArrayList<>();
    }

    /**
     * Gets the total count of operations across all levels.
     *
     * @return the total number of operations (root operations + cluster operations)
     */
    public int getTotalOperations() {
        // Example: 2 root operations plus clusters holding 3 and 4 operations gives 9.
        int clusterOperations = resourceClusters.stream()
            .mapToInt(cluster -> cluster.getOperations().size())
            .sum();
        return rootOperations.size() + clusterOperations;
    }

    /**
     * Gets the list of required global parameters.
     *
     * @return List of GlobalParameter objects that require user input (is_derivable = false)
     */
    public List<GlobalParameter> getRequiredGlobalParameters() {
        // Missing metadata at any level yields an empty list, not an error.
        if (metadata == null || metadata.getGlobalParameters() == null ||
            metadata.getGlobalParameters().getParameters() == null) {
            return new ArrayList<>();
        }

        // Only an explicit false counts as required; a missing flag is treated as derivable.
        // toList returns an unmodifiable list.
        return metadata.getGlobalParameters().getParameters().stream()
            .filter(param -> param.getIsDerivable() != null && !param.getIsDerivable())
            .toList();
    }

    @Override
    public String toString() {
        // Operations and clusters appear only as counts, while metadata is printed in full.
        return "CrawlPlanModel{" +
                "metadata=" + metadata +
                ", rootOperations=" + rootOperations.size() + " operations" +
                ", resourceClusters=" + resourceClusters.size() + " clusters" +
                ", totalOperations=" + getTotalOperations() +
                '}';
    }
}
