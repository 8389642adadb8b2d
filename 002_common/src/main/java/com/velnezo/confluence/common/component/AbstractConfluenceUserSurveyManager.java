package com.velnezo.confluence.common.component;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.component.AbstractUserSurveyManager;
import com.velnezo.component.TenantIdProvider;
import com.velnezo.model.User;
import com.velnezo.v2.ao.impl.UserSurveyRepository;
import com.velnezo.v2.validation.AbstractRecordValidator;

import java.util.Collections;
import java.util.Optional;

import lombok.Getter;

public abstract class AbstractConfluenceUserSurveyManager extends AbstractUserSurveyManager
        implements TenantIdProvider {
    public static final String SURVEY_ID = "ZQeG8ZUT";
    private final UserAccessor userAccessor;

    public AbstractConfluenceUserSurveyManager(final @ComponentImport ApplicationProperties applicationProperties,
                                               final @ComponentImport PluginLicenseManager pluginLicenseManager,
                                               final @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                               final @ComponentImport PluginAccessor pluginAccessor,
                                               final UserSurveyRepository userSurveyRepository,
                                               final AbstractRecordValidator recordValidator,
                                               final @ComponentImport UserAccessor userAccessor) {
        super(applicationProperties, pluginLicenseManager, pluginSettingsFactory, pluginAccessor,
                userSurveyRepository, recordValidator);
        this.userAccessor = userAccessor;
    }

    @Override
    protected Optional<String> getUserRole(final User user) {
        // Uses the first group name returned as the role; no user or no groups gives an empty
        // Optional.
        return Optional.ofNullable(user.getUser())
                       .map(o -> userAccessor.getGroupNames((ConfluenceUser) user.getUser()))
                       .orElse(Collections.emptyList())
                       .stream()
                       .findFirst();
    }

    @Override
    protected Optional<String> getUserEmail(final User user) {
        // Empty when the wrapped user is null; a user without an email also gives empty via map.
        return Optional.ofNullable(user.getUser())
                       .map(o -> ((ConfluenceUser) o).getEmail());
    }

    /**
     * Each location carries the key string used to identify where a survey is shown.
     */
    @Getter
    public enum SurveyLocation implements Location {
        GLOBAL("global.config"),
        SPACE("space.config"),
        PERSONAL("personal.config"),
        CONTENT("content.config");

        private final String key;

        SurveyLocation(final String key) {
            this.key = key;
        }
    }
}
