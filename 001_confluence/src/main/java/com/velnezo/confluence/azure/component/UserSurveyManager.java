/*
 * Supplies the Confluence-specific pieces the shared survey base class needs: where surveys can
 * appear, how to read a user's role and email, and fixed keys for settings, tenant and plugin.
 * Every platform service except UserAccessor goes straight to the base constructor. UserAccessor
 * is kept here for role lookups. User wraps a raw Confluence user object, which the overrides cast
 * to ConfluenceUser.
 */
package com.velnezo.confluence.azure.component;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.component.AbstractUserSurveyManager;
import com.velnezo.confluence.azure.validator.AzureRecordValidator;
import com.velnezo.model.User;
import com.velnezo.v2.ao.impl.UserSurveyRepository;

import java.util.Collections;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UserSurveyManager extends AbstractUserSurveyManager {

    @SuppressWarnings("unused")
    public enum SurveyLocation implements AbstractUserSurveyManager.Location {
        GLOBAL("global.config"),
        SPACE("space.config"),
        PERSONAL("personal.config"),
        CONTENT("content.config");

        @Getter private final String key;

        SurveyLocation(String key) {
            this.key = key;
        }
    }

    public static final String SURVEY_ID = "ZQeG8ZUT";

    private static final String PLUGIN_SETTINGS_KEY = "azure.plugin.settings";
    private static final String CLIENT_KEY = "azure.client.key";

    private final UserAccessor userAccessor;

    @Autowired
    public UserSurveyManager(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport PluginAccessor pluginAccessor,
            UserSurveyRepository userSurveyRepository,
            AzureRecordValidator recordValidator,
            @ComponentImport UserAccessor userAccessor) {
        super(
                applicationProperties,
                pluginLicenseManager,
                pluginSettingsFactory,
                pluginAccessor,
                userSurveyRepository,
                recordValidator);
        this.userAccessor = userAccessor;
    }

    @Override
    protected Optional<String> getUserRole(User user) {
        // The role is the first group name the user belongs to. A missing wrapped user or a null
        // group list becomes an empty list, so the result is an empty Optional.
        return Optional.ofNullable(user.getUser()).map(o -> userAccessor.getGroupNames((ConfluenceUser) user.getUser())).orElse(Collections.emptyList()).stream().findFirst();
    }

    @Override
    protected Optional<String> getUserEmail(User user) {
        // The result is empty when there is no wrapped user or the user has no email, since map
        // turns a null result into an empty Optional.
        return Optional.ofNullable(user.getUser()).map(o -> ((ConfluenceUser) o).getEmail());
    }

    @Override
    protected String getTenantKey() {
        return CLIENT_KEY;
    }

    @Override
    protected String getPluginSettingsKey() {
        return PLUGIN_SETTINGS_KEY;
    }

    @Override
    protected String getPluginKey() {
        return "azure-devops-confluence-integration";
    }

}
