package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Builds of a definition; the client replaces each build's project and definition summaries with
 * the objects read from their urls.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildStatusResponse {

    /**
     * Left empty, not null, when the body has no "value" field, so a definition without builds
     * reads as zero builds.
     */
    private List<BuildStatus> value = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BuildStatus {
        private String buildNumber;
        private String status;
        private String result;
        /**
         * Timestamps stay the raw strings from the response; nothing in this model parses them.
         */
        private String startTime;
        private String finishTime;
        /**
         * Read from the "_links" key; web and badge each hold a single href.
         */
        @JsonProperty("_links")
        private Links links;
        private Project project;
        private Definition definition;
    }

    @Data
    @NoArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Project {
        private String name;
        private String url;
        @JsonProperty("_links")
        private Links links;
    }

    @Data
    @NoArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Definition {
        private String name;
        private String url;
        @JsonProperty("_links")
        private Links links;
    }

    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Links {
        private Link web;
        private Link badge;
    }
}
