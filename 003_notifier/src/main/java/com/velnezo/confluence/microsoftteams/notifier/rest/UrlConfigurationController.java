/*
 * Serves URL configurations under "urls" and passes every request to UrlConfigurationServiceImpl.
 * Lists come scoped by space key for settings or suggestions, or by user key for personal entries.
 * Single configurations are saved, fetched and deleted by id, and a destination can be tested
 * before it is stored. Save, get-by-id and delete pass the CHECK_PERMISSIONS flag to the service.
 * The list queries and the URL test take no permission flag.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.UrlConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.UrlTestResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path("urls")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Component
@Slf4j
@SuppressWarnings("Duplicates")
public class UrlConfigurationController {

	// This is the value given as the permission flag to save, delete and get. Because it is a
	// constant, these endpoints always request permission checks from the service.
	private static final boolean CHECK_PERMISSIONS = true;
	private final UrlConfigurationServiceImpl configurationService;
    protected final PermissionManager permissionManager;

    @Inject
	public UrlConfigurationController(
		UrlConfigurationServiceImpl urlConfigurationService,
		@ComponentImport PermissionManager permissionManager) {
		this.configurationService = urlConfigurationService;
        this.permissionManager = permissionManager;
	}

	@GET
	public List<UrlConfiguration> getConfigurationsForSettings(@QueryParam("spaceKey") String spaceKey) {
		return configurationService.getConfigurationsForSettings(spaceKey);
	}
	
	@Path("/suggestion")
	@GET
	public List<UrlConfiguration> getConfigurationsForSuggestion(@QueryParam("spaceKey") String spaceKey) {
		return configurationService.getConfigurationsForSuggestion(spaceKey);
	}

	
	@Path("/personal")
	@GET
	public List<UrlConfiguration> getPersonalConfigurations(@QueryParam("userKey") String userKey) {
		return configurationService.getPersonalConfigurations(userKey);
	}

	@POST 
	public UrlConfiguration saveUrlConfiguration(UrlConfiguration configuration) {
		log.debug("saveUrlConfiguration saving: {}", configuration);
		// The service's returned object, not the request body, goes back to the caller, so
		// anything the service fills in during save shows up in the response.
		UrlConfiguration result = configurationService.save(configuration, CHECK_PERMISSIONS);
		log.debug("saveUrlConfiguration saved: {}", result);
		return result;
	}
	
	@Path("/{id}")
	@DELETE
	public void deleteConfigurationById(@PathParam("id") Integer id) {
		// A null id is rejected here before the service is reached. The failure is a plain
		// RuntimeException and not a typed JAX-RS error response.
		if (id == null) {
			throw new RuntimeException("Id was not supplied.");
		}
		// The service returns the removed configuration, and it is used only for the debug log.
		// The method is void, so JAX-RS sends an empty response.
		UrlConfiguration deleted = configurationService.delete(id, CHECK_PERMISSIONS);
		log.debug("Deleted url configuration: {}", deleted);
	}
	
	@Path("/{id}")
	@GET
	public UrlConfiguration getUrlConfigurationById(@PathParam("id") Integer id) {
		if (id == null) {
			throw new RuntimeException("Id was not supplied.");
		}
		log.debug("getUrlConfigurationById input: {}", id);
		UrlConfiguration result = configurationService.get(id, CHECK_PERMISSIONS);

		log.debug("getUrlConfigurationById result: {}", result);
		return result;
	}
	
	@Path("/test")
	@POST
	public UrlTestResponse testUrl(BaseDestination urlTestHolder, @QueryParam("showDetails") boolean showDetails) {
		return configurationService.testUrl(urlTestHolder, showDetails);
	}
	
}
