package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a message goes: its own URL (useUrl) or the managed URL configuration of id urlId.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseDestination {
    private String url;
    private Integer urlId;
    /**
     * True by default, so a new destination sends to its own url rather than urlId.
     */
    private boolean useUrl = true;
}
