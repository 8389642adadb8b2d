/*
 * Receives the work-item query macro's settings as JSON: the source URL, the space key, the fields
 * to show, a limit and the page to display.
 */
package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryMacroRequest {

    private String url;
    private String spaceKey;
    private List<String> fieldsToDisplay = new ArrayList<>();
    private int limit;
    private int page;
    /**
     * Page size kept when the incoming JSON leaves this property out.
     */
    private int recordsPerPage = 10;
}
