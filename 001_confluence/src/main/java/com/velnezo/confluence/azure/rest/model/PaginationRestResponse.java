/*
 * One page of REST configurations with its page request, a flag for whether more pages follow and
 * a total count; unknown JSON properties are ignored when reading.
 */
package com.velnezo.confluence.azure.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.confluence.azure.model.PaginationRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaginationRestResponse {

    private PaginationRequest pageRequest;

    private List<AzureRestConfiguration> results = new ArrayList<>();

    private boolean hasMore;

    private int totalSize;

}
