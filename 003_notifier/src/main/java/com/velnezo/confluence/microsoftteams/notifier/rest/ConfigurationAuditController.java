/*
 * Exposes the inherited configuration-audit endpoints under /configuration-audit, with JSON in and
 * out, by handing the injected audit service to the base class; it declares no endpoints of its
 * own.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.velnezo.rest.AbstractConfigurationAuditController;
import com.velnezo.service.ConfigurationAuditService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Component("ConfigurationAuditController")
@Path("/configuration-audit")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class ConfigurationAuditController extends AbstractConfigurationAuditController {

    @Inject
    public ConfigurationAuditController(ConfigurationAuditService configurationAuditService) {
        super(configurationAuditService);
    }
}
