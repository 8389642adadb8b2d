package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of sending a test message to a destination.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlTestResponse {
    /**
     * False by default until a test send succeeds.
     */
    private boolean success;
    private String errorMessage;
}
