package com.velnezo.confluence.github.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The author of a GitHub issue or pull request.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    /**
     * Only the login is read; other profile keys are ignored.
     */
    private String login;
}
