/*
 * MapStruct contract that turns a page of AzureConfiguration results into its REST form, reusing
 * ConfigurationMapper for each entry.
 */
package com.velnezo.confluence.azure.mapper;

import com.velnezo.confluence.azure.model.PaginationResponse;
import com.velnezo.confluence.azure.rest.model.PaginationRestResponse;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring", uses = ConfigurationMapper.class)
public interface PaginationResponseMapper {
    PaginationRestResponse responseToRest(PaginationResponse paginationResponse);
}
