/*
 * Reads, saves and deletes user settings by key by delegating to a plugin settings repository.
 * Deletion first loads the record, because the repository deletes by id. When the key has no
 * record, deletion only logs a warning.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.UserSettings;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UserSettingsServiceImpl implements UserSettingsService {

    private final PluginSettingRepository<UserSettings> userSettingsRepository;

    @Inject
    public UserSettingsServiceImpl(PluginSettingRepository<UserSettings> userSettingsRepository) {
        this.userSettingsRepository = userSettingsRepository;
    }

    @Override
    public UserSettings getByKey(String key) {
        return userSettingsRepository.getByKey(key);
    }

    @Override
    public UserSettings save(UserSettings dto) {
        return userSettingsRepository.save(dto);
    }

    @Override
    public void deleteByKey(String key) {
        UserSettings userSettings = userSettingsRepository.getByKey(key);
        if (userSettings != null) {
            // The repository deletes by record id, so the lookup above is needed to obtain the id.
            userSettingsRepository.delete(userSettings.getId());
        } else {
            // A missing key is not an error: deleting the same key twice only logs this warning.
            log.warn("User pluginSettings with key {} does not exist", key);
        }
    }
}
