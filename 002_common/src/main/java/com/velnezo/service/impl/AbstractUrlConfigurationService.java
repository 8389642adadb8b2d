package com.velnezo.service.impl;

import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.SendPayloadTask;
import com.velnezo.component.ValidationHelper;
import com.velnezo.model.AbstractUrlConfiguration;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.DestinationHolder;
import com.velnezo.model.UrlManagement;
import com.velnezo.model.UrlTestResponse;
import com.velnezo.model.User;
import com.velnezo.service.ConfigurationService;
import com.velnezo.service.DestinationValidator;
import com.velnezo.service.OperationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Managed webhook URLs. Resolves a destination to its URL, checks destinations against the URL
 * management settings (it is the validation helper's destination validator) and sends test
 * messages. A URL configuration that a configuration uses can not be deleted.
 */
@Slf4j
public abstract class AbstractUrlConfigurationService<U extends AbstractUrlConfiguration<?>, D extends BaseDestination>
        extends AbstractConfigurationService<U> implements DestinationValidator {

    protected final AbstractGlobalSettingsService<?> globalSettingsService;
    protected final List<ConfigurationService<? extends PluginEntity>> configurationServices;

    protected AbstractUrlConfigurationService(PluginSettingRepository<U> repository, List<OperationListener> operationListeners,
                                              ValidationHelper validationHelper, AbstractGlobalSettingsService<?> globalSettingsService,
                                              List<ConfigurationService<? extends PluginEntity>> configurationServices) {
        super(repository, operationListeners, validationHelper);
        this.globalSettingsService = globalSettingsService;
        this.configurationServices = configurationServices;
        // Registers itself, so every configuration service sharing this validation helper checks
        // destinations against the URL management settings.
        validationHelper.setDestinationValidator(this);
    }

    /** The URL configurations of the scope (all for a blank key) that the current user may manage. */
    public List<U> getConfigurationsForSettings(String sourceKey) {
        // getAll(true) already filters by the user's read rights. A blank key keeps every scope.
        return getAll(true).stream()
                .filter(u -> StringUtils.isBlank(sourceKey) || sourceKey.equals(u.getTag()))
                .collect(Collectors.toList());
    }

    /** The enabled URL configurations a configuration of the source may use. */
    public List<U> getConfigurationsForSuggestion(String sourceKey) {
        // No permission check here, so suggestions include URL configurations the user could not
        // read.
        return getAll(false).stream()
                .filter(u -> u.isEnabled() && validationHelper.isSourceLevel(u, sourceKey))
                .collect(Collectors.toList());
    }

    /** The current user's personal URL configurations; none when another user's are asked for. */
    public List<U> getPersonalConfigurations(String userKey) {
        User user = validationHelper.getCurrentUser();
        // A user without a key gets nothing. A blank userKey stands for the current user.
        if (user.getUserKey() == null || (StringUtils.isNotBlank(userKey) && !userKey.equals(user.getUserKey()))) {
            return new ArrayList<>();
        }
        return getByTag(user.getUserKey(), true).stream()
                .filter(validationHelper::isPersonalLevel)
                .collect(Collectors.toList());
    }

    /** The destination's own URL, or the URL of its enabled URL configuration; null when there is none. */
    public String resolveUrl(BaseDestination destination) {
        if (destination == null) {
            return null;
        }
        // A destination with its own URL ignores its urlId.
        if (destination.isUseUrl()) {
            return destination.getUrl();
        }
        U urlConfiguration = destination.getUrlId() == null ? null : pluginRepository.get(destination.getUrlId());
        // A disabled URL configuration resolves to null, just as a missing one does.
        return urlConfiguration == null || !urlConfiguration.isEnabled() ? null : urlConfiguration.getUrl();
    }

    @Override
    public void validate(BaseDestination destination) {
        getUrlManagement().validateUrl(resolveUrl(destination));
    }

    /** Sends the test message to the destination; the error text is given with showDetails only. */
    public UrlTestResponse testUrl(D destination, boolean showDetails) {
        UrlTestResponse response = new UrlTestResponse();
        try {
            validate(destination);
            // Validation failures land in the catch block like send failures, so testing never
            // throws.
            new SendPayloadTask(createTestPayload(), resolveUrl(destination)).sendMessage(true);
            response.setSuccess(true);
        } catch (Exception e) {
            log.warn("URL test failed: {}", e.getMessage());
            // Without showDetails the caller gets a fixed text, and the details go only to the
            // log.
            response.setErrorMessage(showDetails ? e.getMessage() : "The test message could not be sent");
        }
        return response;
    }

    @Override
    protected void validate(U urlConfiguration) {
        // The parent checks the name, and the destination when there is one. The configured URL
        // must pass URL management as well.
        super.validate(urlConfiguration);
        getUrlManagement().validateUrl(urlConfiguration.getUrl());
    }

    @Override
    public U delete(Integer id, boolean checkPermissions) {
        // Reads every configuration without a permission check, so a usage the user can not see
        // still blocks the delete.
        boolean used = configurationServices.stream()
                .flatMap(service -> service.getAll(false).stream())
                .filter(DestinationHolder.class::isInstance)
                .map(entity -> ((DestinationHolder<?>) entity).getDestination())
                .anyMatch(destination -> destination != null && !destination.isUseUrl() && id.equals(destination.getUrlId()));
        if (used) {
            throw new IllegalArgumentException("URL configuration is used by a configuration");
        }
        return super.delete(id, checkPermissions);
    }

    /** The JSON of the test message. */
    protected abstract String createTestPayload();

    private UrlManagement getUrlManagement() {
        // Missing URL management settings fall back to a fresh UrlManagement.
        return Optional.ofNullable(globalSettingsService.get(false).getUrlManagement()).orElse(new UrlManagement());
    }
}
