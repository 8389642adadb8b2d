/*
 * Addresses a wiki page in an organization and project by adding a wiki identifier to
 * GeneralRequest.
 */
package com.velnezo.confluence.azure.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class WikiRequest extends GeneralRequest {
    private String wikiIdentifier;

    /**
     * The page identifier goes into GeneralRequest's third slot, the one that QueryRequest fills
     * with its query id.
     */
    public WikiRequest(String organizationID, String projectName, String wikiIdentifier, String pageIdentifier) {
        super(organizationID, projectName, pageIdentifier);
        this.wikiIdentifier = wikiIdentifier;
    }
}
