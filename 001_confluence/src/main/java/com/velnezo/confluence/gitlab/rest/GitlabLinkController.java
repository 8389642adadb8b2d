/*
 * Exposes GitLab configurations as a JSON REST resource under /configurations, reusing the shared
 * link-controller base with the GitLab configuration service. The GitLab-specific part is the
 * hideToken hook, which swaps any stored personal access token for the shared mask so the real key
 * is not sent back to clients.
 */
package com.velnezo.confluence.gitlab.rest;

import com.velnezo.confluence.common.AbstractLinkController;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.confluence.gitlab.model.GitlabConfiguration;
import com.velnezo.confluence.gitlab.service.GitlabConfigurationService;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Path("/configurations")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class GitlabLinkController extends AbstractLinkController<GitlabConfiguration> {
    private static final Logger log = LoggerFactory.getLogger(GitlabLinkController.class);

    @Autowired
    public GitlabLinkController(GitlabConfigurationService configurationService) {
        // Hands the GitLab configuration service to the shared base controller.
        super(configurationService);
    }

    @Override
    protected GitlabConfiguration hideToken(GitlabConfiguration configuration) {
        if (configuration != null) {
            // Spring's isEmpty treats only null and "" as empty, so a whitespace-only key such as
            // " " is still replaced by the mask.
            if (!StringUtils.isEmpty(configuration.getApiKey())) {
                // The mask must match the value processMask compares against; an empty key stays
                // empty so clients can tell no token is stored.
                configuration.setApiKey(AbstractConfigurationService.TOKEN_MASK);
            }
        }
        return configuration;
    }
}
