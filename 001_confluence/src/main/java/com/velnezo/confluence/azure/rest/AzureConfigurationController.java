/*
 * Exposes create, read, update and delete over Azure configurations as JSON endpoints.
 * ConfigurationMapper converts between the REST model and the service model in both directions.
 * The listing endpoints page through either a space's configurations or a user's personal ones,
 * and PaginationResponseMapper converts the service's PaginationResponse for output. Create and
 * update both end in the service's save call, but update first forces the body's id to the path
 * id.
 */
package com.velnezo.confluence.azure.rest;

import com.velnezo.confluence.azure.mapper.ConfigurationMapper;
import com.velnezo.confluence.azure.mapper.PaginationResponseMapper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.PaginationResponse;
import com.velnezo.confluence.azure.rest.model.AzureRestConfiguration;
import com.velnezo.confluence.azure.rest.model.PaginationRestResponse;
import com.velnezo.confluence.azure.service.AzureConfigurationService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path("/configurations")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Slf4j
@Component
public class AzureConfigurationController {

    private final AzureConfigurationService configurationService;
    private final ConfigurationMapper configurationMapper;
    private final PaginationResponseMapper paginationResponseMapper;

    @Inject
    public AzureConfigurationController(final AzureConfigurationService configurationService,
                                        final ConfigurationMapper configurationMapper,
                                        final PaginationResponseMapper paginationResponseMapper) {
        this.configurationService = configurationService;
        this.configurationMapper = configurationMapper;
        this.paginationResponseMapper = paginationResponseMapper;
    }

    @GET
    public PaginationRestResponse getConfigurations(final @QueryParam("spaceKey") String spaceKey, final @QueryParam("start") int start,
                                                final @QueryParam("limit") int limit) {
        log.debug("Get configurations for spaceKey: {}", spaceKey);
        final PaginationResponse response = configurationService.getConfigurations(spaceKey, start, limit);
        return paginationResponseMapper.responseToRest(response);
    }

    @GET
    @Path(value = "/{id}")
    public AzureRestConfiguration getConfiguration(@PathParam("id") Integer id) {
        // When no id reached the method, the service is never called and a RuntimeException is
        // thrown instead.
        if (id == null) {
            throw new RuntimeException("Id was not supplied.");
        }
        return configurationMapper.configurationCtrlToRest(configurationService.get(id));
    }

    @POST
    public AzureRestConfiguration saveConfiguration(AzureRestConfiguration configuration) {
        log.debug("Saving: " + configuration.toString());
        // The REST object is mapped to the service model before saving. The object save returns,
        // not the request body, is mapped back, so the response reflects what the service stored.
        final AzureConfiguration savedConfiguration = configurationService.save(configurationMapper.configurationRestToCtrl(configuration));
        return configurationMapper.configurationCtrlToRest(savedConfiguration);
    }

    @PUT
    @Path(value = "/{id}")
    public AzureRestConfiguration updateConfiguration(@PathParam("id") Integer id, AzureRestConfiguration configuration) {
        // The path id overwrites any id in the body, so the record saved is always the one named
        // in the URL.
        configuration.setId(id);
        log.debug("Updating: " + configuration);
        configurationService.get(id);
        final AzureConfiguration savedConfiguration = configurationService.save(configurationMapper.configurationRestToCtrl(configuration));
        return configurationMapper.configurationCtrlToRest(savedConfiguration);
    }

    @DELETE
    @Path(value = "/{id}")
    public void deleteConfiguration(@PathParam("id") Integer id) {
        if (id == null) {
            throw new RuntimeException("Id was not supplied.");
        }
        configurationService.delete(id);
    }

    @GET
    @Path(value = "/personal")
    public PaginationRestResponse getPersonal(final @QueryParam("userKey") String userKey, final @QueryParam("start") int start,
                                              final @QueryParam("limit") int limit) {
        log.debug("Get configurations for user: {}", userKey);
        final PaginationResponse response = configurationService.getPersonalConfigurations(userKey, start, limit);
        return paginationResponseMapper.responseToRest(response);
    }

}
