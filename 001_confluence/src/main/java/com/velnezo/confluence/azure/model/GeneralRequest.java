package com.velnezo.confluence.azure.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The parts of an Azure DevOps URL a request is built from; id may be null for organization or
 * project wide calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeneralRequest {
    private String organizationId;
    private String projectName;
    /**
     * Null when the call is for the whole organization or project, as SearchRequest passes it.
     */
    private String id;
}
