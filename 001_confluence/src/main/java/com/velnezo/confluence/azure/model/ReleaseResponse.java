package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One release with its environments; the macro rewrites each environment status for display.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReleaseResponse {
    private String name;
    /**
     * Kept as the raw string; any date formatting happens outside this model.
     */
    private String createdOn;
    private User createdBy;
    private ReleaseDefinition releaseDefinition;
    @JsonProperty("_links")
    private Links links;
    /**
     * Empty rather than null when the body has no environments field, so loops over it need no
     * null check.
     */
    private List<Environment> environments = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Environment {
        private String name;
        private String status;
    }

    @Data
    @NoArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReleaseDefinition {
        private String name;
    }

    /**
     * Only the web link is read from "_links"; other entries are ignored.
     */
    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Links {
        private Link web;
    }
}
