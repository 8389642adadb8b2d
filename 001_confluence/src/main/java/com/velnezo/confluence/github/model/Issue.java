package com.velnezo.confluence.github.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

/**
 * A GitHub issue; the issues list also holds pull requests, which carry pull_request links.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue {
    private Integer number;
    private String title;
    private User user;
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("html_url")
    private String htmlUrl;
    /**
     * Non-null marks a pull request; the issues list leaves out entries that carry it.
     */
    @JsonProperty("pull_request")
    private Map<String, Object> pullRequest;
}
