/*
 * Returns one page of work items as JSON, together with the page number and a total count, and
 * ignores unknown properties on input.
 */
package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SearchResponse {

    List<WorkItemResponse> workItems = new ArrayList<>();

    private int total;

    private int page;

}
