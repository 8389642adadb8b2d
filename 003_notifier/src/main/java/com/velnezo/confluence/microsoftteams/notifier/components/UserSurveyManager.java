package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.component.AbstractUserSurveyManager;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralRecordValidator;
import com.velnezo.model.User;
import com.velnezo.v2.ao.impl.UserSurveyRepository;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Optional;

import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * The notifier's survey data; also the installation's tenant id provider (statistics).
 */
@Component
public class UserSurveyManager extends AbstractUserSurveyManager {

    private static final String PLUGIN_SETTINGS_KEY = "microsoft.teams.plugin.settings";
    private static final String CLIENT_KEY = "microsoft.teams.client.key";

    private final UserAccessor userAccessor;

    @Inject
    public UserSurveyManager(@ComponentImport ApplicationProperties applicationProperties,
                             @ComponentImport PluginLicenseManager pluginLicenseManager,
                             @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                             @ComponentImport PluginAccessor pluginAccessor,
                             UserSurveyRepository userSurveyRepository,
                             GeneralRecordValidator recordValidator,
                             @ComponentImport UserAccessor userAccessor) {
        super(applicationProperties, pluginLicenseManager, pluginSettingsFactory, pluginAccessor, userSurveyRepository, recordValidator);
        this.userAccessor = userAccessor;
    }

    /** The user's first group. */
    @Override
    protected Optional<String> getUserRole(User user) {
        return Optional.ofNullable(user.getUser()).map(o -> userAccessor.getGroupNames((ConfluenceUser) o))
                .orElse(Collections.emptyList()).stream().findFirst();
    }

    @Override
    protected Optional<String> getUserEmail(User user) {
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
        return "confluence-microsoft-teams-connector";
    }

    @Getter
    public enum SurveyLocation implements Location {
        GLOBAL("global.config"),
        SPACE("space.config"),
        PERSONAL("personal.config"),
        CONTENT("content.config");

        private final String key;

        SurveyLocation(String key) {
            this.key = key;
        }
    }
}
