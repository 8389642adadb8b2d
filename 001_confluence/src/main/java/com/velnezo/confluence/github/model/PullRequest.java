package com.velnezo.confluence.github.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A GitHub pull request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PullRequest {
    private Integer number;
    private String title;
    private User user;
    /**
     * created_at stays the raw string GitHub sends; html_url is the browser link.
     */
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("html_url")
    private String htmlUrl;
}
