package com.velnezo.confluence.microsoftteams.notifier.components;

import com.velnezo.ao.PluginRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;

/**
 * The stored settings: the global settings and all stored configurations of a model class.
 */
@Component
public class ConfluenceSettingsManager {

    private final GlobalSettingsService globalSettingsService;
    private final ComponentProvider componentProvider;

    @Inject
    public ConfluenceSettingsManager(@Lazy GlobalSettingsService globalSettingsService, ComponentProvider componentProvider) {
        this.globalSettingsService = globalSettingsService;
        this.componentProvider = componentProvider;
    }

    public ConfluenceGlobalSettings getGlobalSettings() {
        return globalSettingsService.get(false);
    }

    /** Everything the repositories of the class hold. */
    public <T> List<T> getConfigurations(Class<T> clazz) {
        return componentProvider.getRepositories().stream()
                .filter(repository -> clazz.equals(ResolvableType.forClass(repository.getClass()).as(PluginRepository.class).resolveGeneric(0)))
                .flatMap(repository -> repository.getAll().stream())
                .map(clazz::cast)
                .collect(Collectors.toList());
    }
}
