/*
 * Exposes the GitHub configuration as a JSON REST resource at /configurations. The generic
 * controller supplies the endpoints, and this class adds only hideToken, which replaces a stored
 * token with the shared mask.
 */
package com.velnezo.confluence.github.rest;

import com.velnezo.confluence.common.AbstractLinkController;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.confluence.github.model.GitHubConfiguration;
import com.velnezo.confluence.github.service.GitHubConfigurationService;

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
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Component
public class GitHubLinkController extends AbstractLinkController<GitHubConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(GitHubLinkController.class);

    @Autowired
    public GitHubLinkController(GitHubConfigurationService configurationService) {
        super(configurationService);
    }

    @Override
    protected GitHubConfiguration hideToken(GitHubConfiguration configuration) {
        // Only a non-empty token is masked, so a configuration without a token keeps its null or
        // empty value. A whitespace-only token is non-empty and does get masked. The object is
        // changed in place and also returned.
        if (configuration != null && !StringUtils.isEmpty(configuration.getPersonalAccessToken())) {
            configuration.setPersonalAccessToken(AbstractConfigurationService.TOKEN_MASK);
        }
        return configuration;
    }
}
