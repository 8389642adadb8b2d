package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Only the repository id is read from a wiki's description; other keys are dropped.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class WikiInfoResponse {
    private String repositoryId;
}
