/*
 * Binds one entry of the metadata "parameter_families" list from snake_case JSON keys, ignoring
 * unknown keys. Its fields are only stored and returned here, with no checks, and any absent key
 * stays null.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents a parameter family that maps key variants to canonical names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterFamily {

    @JsonProperty("canonical_name")
    private String canonicalName;

    /**
     * Null when the JSON omits the key, so a caller must check before iterating.
     */
    @JsonProperty("variants")
    private List<String> variants;

    @JsonProperty("oas_type")
    private String oasType;

    /**
     * Boxed like GlobalParameter.isDerivable, so null means the JSON gave no value rather than
     * false.
     */
    @JsonProperty("is_derivable")
    private Boolean isDerivable;

    @JsonProperty("authority_source")
    private String authoritySource;

    // Getters and Setters

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public List<String> getVariants() {
        return variants;
    }

    public void setVariants(List<String> variants) {
        this.variants = variants;
    }

    public String getOasType() {
        return oasType;
    }

    public void setOasType(String oasType) {
        this.oasType = oasType;
    }

    public Boolean getIsDerivable() {
        return isDerivable;
    }

    public void setIsDerivable(Boolean isDerivable) {
        this.isDerivable = isDerivable;
    }

    public String getAuthoritySource() {
        return authoritySource;
    }

    public void setAuthoritySource(String authoritySource) {
        this.authoritySource = authoritySource;
    }

    /**
     * Prints the variants with List.toString, so a null list shows as "null".
     */
    @Override
    public String toString() {
        return "ParameterFamily{" +
                "canonicalName='" + canonicalName + '\'' +
                ", variants=" + variants +
                ", oasType='" + oasType + '\'' +
                ", isDerivable=" + isDerivable +
                ", authoritySource='" + authoritySource + '\'' +
                '}';
    }
}
