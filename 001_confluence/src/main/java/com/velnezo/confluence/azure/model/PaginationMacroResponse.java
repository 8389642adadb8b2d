/*
 * Carries one page of rendered macro output as JSON: the page number, an overall total and the
 * HTML fragment for that page, with unknown incoming properties ignored.
 */
package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationMacroResponse {

    private int page;
    private int total;
    private String html;

}
