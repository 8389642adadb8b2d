/*
 * Declares the persistence operations for per-user settings: look up, save and delete, with lookup
 * and delete addressed by a user key.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.velnezo.confluence.microsoftteams.notifier.model.UserSettings;

//Service for persisting UserSettings

public interface UserSettingsService
{
	UserSettings getByKey(final String userKey);
	
	UserSettings save(final UserSettings userSettings);

	void deleteByKey(final String userKey);
}
