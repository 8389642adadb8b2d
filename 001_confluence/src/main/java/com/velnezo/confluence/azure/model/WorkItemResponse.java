/*
 * Maps one work item read from JSON: its numeric id, an open map of field values, its link block
 * and its URL, with unrecognised properties dropped.
 */
package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkItemResponse {

    private Integer id;
    /**
     * Insertion-ordered, so fields keep the order in which they are added.
     */
    private Map<String, Object> fields = new LinkedHashMap<>();
    /**
     * Bound to the JSON property "_links", whose html and self entries are read into Links.
     */
    @JsonProperty("_links")
    private Links links;
    private String url;

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Links {

        private Link html;
        private Link self;
    }
}
