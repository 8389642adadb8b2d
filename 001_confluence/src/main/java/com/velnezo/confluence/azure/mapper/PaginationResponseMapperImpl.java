/*
 * Hand-written PaginationResponseMapper that copies the page request, hasMore flag and total size
 * directly. It converts each configuration in the results through the injected
 * ConfigurationMapper, so every REST entry carries a masked token and resolved space and user
 * holders.
 */
package com.velnezo.confluence.azure.mapper;

import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.PaginationResponse;
import com.velnezo.confluence.azure.rest.model.AzureRestConfiguration;
import com.velnezo.confluence.azure.rest.model.PaginationRestResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaginationResponseMapperImpl implements PaginationResponseMapper{

    @Autowired
    private ConfigurationMapper configurationMapper;

    @Override
    public PaginationRestResponse responseToRest(PaginationResponse paginationResponse) {
        if (paginationResponse == null) {
            return null;
        } else {
            PaginationRestResponse paginationRestResponse = new PaginationRestResponse();
            paginationRestResponse.setPageRequest(paginationResponse.getPageRequest());
            paginationRestResponse.setResults(this.azureConfigurationListToAzureRestConfigurationList(paginationResponse.getResults()));
            paginationRestResponse.setHasMore(paginationResponse.isHasMore());
            paginationRestResponse.setTotalSize(paginationResponse.getTotalSize());
            return paginationRestResponse;
        }
    }

    /**
     * Converts element by element in order into a presized list. A null list stays null, and a
     * null element becomes null because configurationCtrlToRest returns null for it.
     */
    protected List<AzureRestConfiguration> azureConfigurationListToAzureRestConfigurationList(List<AzureConfiguration> list) {
        if (list == null) {
            return null;
        } else {
            List<AzureRestConfiguration> list1 = new ArrayList<>(list.size());
            Iterator<AzureConfiguration> iterator = list.iterator();

            while(iterator.hasNext()) {
                AzureConfiguration azureConfiguration = iterator.next();
                list1.add(this.configurationMapper.configurationCtrlToRest(azureConfiguration));
            }

            return list1;
        }
    }
}
