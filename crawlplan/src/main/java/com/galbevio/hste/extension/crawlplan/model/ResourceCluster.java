package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a cluster of operations related to a single resource.
 * Example: "Customer endpoints", "Order processing endpoints"
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceCluster {

    @JsonProperty("resource_family")
    private String resourceFamily;

    /**
     * Starts empty so a cluster deserialized without an operations key still has a list to iterate
     * and count.
     */
    @JsonProperty("operations")
    private List<Operation> operations = new ArrayList<>();

    /**
     * Default constructor for Jackson deserialization.
     */
    public ResourceCluster() {
    }

    /**
     * Get the resource family name.
     * @return Resource family (e.g., "Customer", "Order")
     */
    public String getResourceFamily() {
        return resourceFamily;
    }

    /**
     * Set the resource family name.
     * @param resourceFamily Resource family name
     */
    public void setResourceFamily(String resourceFamily) {
        this.resourceFamily = resourceFamily;
    }

    /**
     * Get the list of operations in this cluster.
     * @return List of operations
     */
    public List<Operation> getOperations() {
        // Returns the stored list itself; callers that add or remove operations change this
        // cluster.
        return operations;
    }

    /**
     * Set the list of operations.
     * @param operations List of operations
     */
    public void setOperations(List<Operation> operations) {
        // A null argument becomes an empty list, so operations is never null, which toString and
        // the resolvers rely on.
        this.operations = operations != null ? operations : new ArrayList<>();
    }

    @Override
    public String toString() {
        return "ResourceCluster{" +
                "resourceFamily='" + resourceFamily + '\'' +
                ", operations=" + operations.size() + " items}";
    }
}
