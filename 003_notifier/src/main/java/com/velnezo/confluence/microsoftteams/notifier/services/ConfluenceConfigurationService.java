/*
 * Extends the generic configuration service with deletion by configuration key and a space-admin
 * check for a given user.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.ConfluenceUser;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.service.ConfigurationService;

public interface ConfluenceConfigurationService<T extends PluginEntity> extends ConfigurationService<T> {

    T deleteByKey(String configKey);

    boolean isSpaceAdmin(String spaceKey, ConfluenceUser user);
}
