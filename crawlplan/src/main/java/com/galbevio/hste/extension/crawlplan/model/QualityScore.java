/*
 * Binds the metadata "quality_score" object into an overall score and a named breakdown, ignoring
 * unknown JSON keys.
 */
package com.galbevio.hste.extension.crawlplan.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Represents the quality score breakdown for a crawl plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityScore {

    @JsonProperty("overall")
    private Integer overall;

    /**
     * Maps each breakdown name to an integer score, or stays null when the key is absent.
     */
    @JsonProperty("breakdown")
    private Map<String, Integer> breakdown;

    // Getters and Setters

    public Integer getOverall() {
        return overall;
    }

    public void setOverall(Integer overall) {
        this.overall = overall;
    }

    public Map<String, Integer> getBreakdown() {
        return breakdown;
    }

    public void setBreakdown(Map<String, Integer> breakdown) {
        this.breakdown = breakdown;
    }

    @Override
    public String toString() {
        return "QualityScore{" +
                "overall=" + overall +
                ", breakdown=" + breakdown +
                '}';
    }
}
