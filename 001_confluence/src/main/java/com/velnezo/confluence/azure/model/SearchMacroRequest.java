package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Search macro parameters as posted in JSON; recordsPerPage falls back to 10 when the body omits it.
 */
@Data
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchMacroRequest {

    private String url;
    private String organization;
    private String project;
    private String searchText;
    private String spaceKey;
    /**
     * An empty list, not null, when the body leaves it out.
     */
    private List<String> fieldsToDisplay = new ArrayList<>();
    /**
     * limit and page are 0 when the body omits them, since they are primitives with no default.
     */
    private int limit;
    private int page;
    private int recordsPerPage = 10;
}
