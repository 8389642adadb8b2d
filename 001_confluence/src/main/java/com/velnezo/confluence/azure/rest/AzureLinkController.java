/*
 * JAX-RS resource under /configurations that exchanges AzureDevOpsConfiguration as JSON. The base
 * controller is built with the global service, while the three /personal endpoints here read, save
 * and delete a user's configuration through the personal service. Each of those endpoints passes
 * its result through hideToken, so a stored personal access token reaches the client only as the
 * mask constant.
 */
package com.velnezo.confluence.azure.rest;

import com.velnezo.confluence.azure.model.AzureDevOpsConfiguration;
import com.velnezo.confluence.azure.service.AzureDevOpsGlobalConfigurationService;
import com.velnezo.confluence.azure.service.AzureDevOpsPersonalConfigurationService;
import com.velnezo.confluence.common.AbstractLinkController;
import com.velnezo.confluence.common.service.AbstractConfigurationService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Component
public class AzureLinkController extends AbstractLinkController<AzureDevOpsConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(AzureLinkController.class);
    private final AzureDevOpsPersonalConfigurationService personalConfigurationService;

    @Autowired
    public AzureLinkController(
            final AzureDevOpsGlobalConfigurationService globalConfigurationService,
            final AzureDevOpsPersonalConfigurationService personalConfigurationService) {
        // The global service goes to the base class, and the personal service is kept here for the
        // /personal endpoints.
        super(globalConfigurationService);
        this.personalConfigurationService = personalConfigurationService;
    }

    @Override
    protected AzureDevOpsConfiguration hideToken(AzureDevOpsConfiguration configuration) {
        if (configuration != null && configuration.getConfiguration() != null
                && !StringUtils.isEmpty(configuration.getConfiguration().getPersonalAccessToken())) {
            configuration.getConfiguration().setPersonalAccessToken(AbstractConfigurationService.TOKEN_MASK);
        }
        return configuration;
    }

    @GET
    @Path("/personal")
    public AzureDevOpsConfiguration getPersonal(@QueryParam("userKey") String userKey) {
        // The read passes the CHECK_PERMISSIONS constant from the service base, and a null result
        // passes through hideToken untouched.
        return hideToken(personalConfigurationService.get(userKey, AbstractConfigurationService.CHECK_PERMISSIONS));
    }

    @POST
    @Path("/personal")
    public AzureDevOpsConfiguration savePersonal(AzureDevOpsConfiguration configuration) {
        // The saved result is masked as well, so a token sent in the request body is never echoed
        // back.
        return hideToken(personalConfigurationService.save(configuration));
    }

    @DELETE
    @Path("/personal")
    public AzureDevOpsConfiguration deletePersonal(@QueryParam("userKey") String userKey) {
        // The configuration returned by delete is masked the same way before it is sent back.
        return hideToken(personalConfigurationService.delete(userKey));
    }
}
