/*
 * Stores the GitHub configuration through the generic configuration service. It adds three things:
 * an empty default configuration, validation that rejects a blank token, and a mask step that puts
 * the stored token back when the submitted value equals the mask.
 */
package com.velnezo.confluence.github.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.confluence.github.ao.GitHubConfigurationRepository;
import com.velnezo.confluence.github.model.GitHubConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitHubConfigurationService extends AbstractConfigurationService<GitHubConfiguration, Void> {

    @Autowired
    public GitHubConfigurationService(GitHubConfigurationRepository configurationRepository,
                                      @ComponentImport PermissionManager permissionManager) {
        super(configurationRepository, permissionManager);
    }

    @Override
    public GitHubConfiguration getDefaultConfiguration() {
        return new GitHubConfiguration();
    }

    @Override
    protected void validate(GitHubConfiguration configuration) {
        // Whitespace-only counts as blank, so a token of spaces fails here.
        if (StringUtils.isBlank(configuration.getPersonalAccessToken())) {
            throw new RuntimeException("Personal access token must be specified");
        }
    }

    @Override
    protected void processMask(GitHubConfiguration newConfiguration, GitHubConfiguration existingConfiguration) {
        // A token equal to TOKEN_MASK is the value hideToken hands out, so it is replaced with the
        // stored token. Any other submitted value is kept as it is. existingConfiguration is
        // dereferenced without a null check.
        if (TOKEN_MASK.equals(newConfiguration.getPersonalAccessToken())) {
            newConfiguration.setPersonalAccessToken(existingConfiguration.getPersonalAccessToken());
        }
    }
}
