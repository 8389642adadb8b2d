/*
 * Supplies the GitLab rules to the shared configuration service, with Void as its second type
 * parameter. It provides an empty default, rejects configurations with no token, and restores the
 * stored token when the incoming key equals TOKEN_MASK. This pairs with the controller, which
 * masks outgoing tokens, so a client can send the mask back unchanged without erasing the saved
 * key.
 */
package com.velnezo.confluence.gitlab.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.common.service.AbstractConfigurationService;
import com.velnezo.confluence.gitlab.ao.GitlabConfigurationRepository;
import com.velnezo.confluence.gitlab.model.GitlabConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitlabConfigurationService extends AbstractConfigurationService<GitlabConfiguration, Void> {
    @Autowired
    public GitlabConfigurationService(GitlabConfigurationRepository configurationRepository,
                                      @ComponentImport PermissionManager permissionManager) {
        super(configurationRepository, permissionManager);
    }

    @Override
    public GitlabConfiguration getDefaultConfiguration() {
        // Returns a new instance on each call, so callers never share one default object.
        return new GitlabConfiguration();
    }

    @Override
    protected void validate(GitlabConfiguration configuration) {
        // The commons-lang3 isBlank check rejects null, "" and whitespace-only values such as "
        // ".
        if (StringUtils.isBlank(configuration.getApiKey())) {
            throw new RuntimeException("Personal access token must be specified");
        }
    }

    @Override
    protected void processMask(GitlabConfiguration newConfiguration, GitlabConfiguration existingConfiguration) {
        // If the client sent TOKEN_MASK, the stored key is kept; any other value, including an
        // empty one, replaces it. This line reads existingConfiguration, so it must be non-null
        // when the key equals the mask.
        if (TOKEN_MASK.equals(newConfiguration.getApiKey())) {
            newConfiguration.setApiKey(existingConfiguration.getApiKey());
        }
    }
}
