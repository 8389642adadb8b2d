package com.velnezo.component;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.velnezo.model.User;
import com.velnezo.v2.ao.impl.UserSurveyRepository;
import com.velnezo.v2.validation.AbstractRecordValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * A survey is shown to each user once: the first ask for it says "show" and records the showing.
 * The data carries what the survey form is filled with: installation, plug-in, licence and user.
 */
public abstract class AbstractUserSurveyManager implements UserSurveyManager, TenantIdProvider {

    protected final ApplicationProperties applicationProperties;
    protected final PluginLicenseManager pluginLicenseManager;
    protected final PluginSettingsFactory pluginSettingsFactory;
    protected final PluginAccessor pluginAccessor;
    protected final UserSurveyRepository userSurveyRepository;
    protected final AbstractRecordValidator recordValidator;

    protected AbstractUserSurveyManager(ApplicationProperties applicationProperties,
                                        PluginLicenseManager pluginLicenseManager,
                                        PluginSettingsFactory pluginSettingsFactory,
                                        PluginAccessor pluginAccessor,
                                        UserSurveyRepository userSurveyRepository,
                                        AbstractRecordValidator recordValidator) {
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginAccessor = pluginAccessor;
        this.userSurveyRepository = userSurveyRepository;
        this.recordValidator = recordValidator;
    }

    @Override
    public Map<String, Object> getSurveyData(User user, String surveyId, Location location) {
        Map<String, Object> data = new HashMap<>();
        data.put("surveyId", surveyId);
        data.put("location", location.getKey());
        // This call also records the showing. Asking for the data alone still uses up the one
        // showing.
        data.put("show", userSurveyRepository.markShown(user.getUserKey(), surveyId));
        data.put("tenantId", getTenantId());
        data.put("pluginKey", getPluginKey());
        // The version is null when no plug-in is found under the key.
        data.put("pluginVersion", Optional.ofNullable(pluginAccessor.getPlugin(getPluginKey()))
                .map(plugin -> plugin.getPluginInformation().getVersion()).orElse(null));
        data.put("hostVersion", applicationProperties.getVersion());
        final Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // True only when a licence is present and valid. An absent licence gives false rather than
        // failing.
        data.put("licensed", license.isDefined() && license.get().isValid());
        // Passes the user to the same global-admin rule the permission checks use.
        data.put("admin", recordValidator.isGlobalAdmin(user));
        // An empty Optional puts null in the map, so the page still gets the key.
        data.put("role", getUserRole(user).orElse(null));
        data.put("email", getUserEmail(user).orElse(null));
        return data;
    }

    /**
     * Kept in the global plugin settings under the plug-in's settings key and its tenant key.
     */
    @Override
    public synchronized String getTenantId() {
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        // For example, settings key "survey" and tenant key "id" give the setting "survey.id".
        final String key = getPluginSettingsKey() + "." + getTenantKey();
        Object tenantId = settings.get(key);
        // Made on the first call and kept. Removing the setting makes a new id on the next call.
        if (tenantId == null) {
            tenantId = UUID.randomUUID().toString();
            settings.put(key, tenantId);
        }
        // Plugin settings return Object, hence toString.
        return tenantId.toString();
    }

    /**
     * An empty result leaves role null in the survey data.
     */
    protected abstract Optional<String> getUserRole(User user);

    /**
     * An empty result leaves email null in the survey data.
     */
    protected abstract Optional<String> getUserEmail(User user);

    protected abstract String getTenantKey();

    protected abstract String getPluginSettingsKey();

    protected abstract String getPluginKey();
}
