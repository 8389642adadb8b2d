/*
 * Fills in display names for a URL configuration's owner and users from Confluence user records,
 * and builds a fixed Teams test message as JSON. doEnhancement overrides a base-class hook and
 * passes the owner and every listed user through enrichUser. enrichUser looks each user up by key
 * and copies the full name onto the same object. A failed lookup is logged and the user is
 * returned unchanged, so one bad key does not stop the others.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.UrlConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.User;
import com.velnezo.model.teams.MessageData;
import com.velnezo.model.teams.payload.Message;
import com.velnezo.service.ConfigurationService;
import com.velnezo.service.OperationListener;
import com.velnezo.service.impl.AbstractUrlConfigurationService;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.util.TeamsPayloadUtils;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class UrlConfigurationServiceImpl extends AbstractUrlConfigurationService<UrlConfiguration, BaseDestination> {

    /**
     * Used only by enrichUser to resolve stored user keys to Confluence users.
     */
    protected final UserAccessor userAccessor;

    @Autowired
    public UrlConfigurationServiceImpl(PluginSettingRepository<UrlConfiguration> repository,
                                       List<OperationListener> operationListeners,
                                       GeneralConfluenceValidationHelper validationHelper,
                                       GlobalSettingsService globalSettingsService,
                                       List<ConfigurationService<? extends PluginEntity>> configurationServices,
                                       @ComponentImport UserAccessor userAccessor) {
        super(repository, operationListeners, validationHelper, globalSettingsService, configurationServices);
        this.userAccessor = userAccessor;
    }

    @Override
    protected void doEnhancement(UrlConfiguration configuration) {
        // enrichUser returns the object it was given, so this keeps the same owner. A null owner
        // throws inside enrichUser's try block; that exception is logged and null is set back.
        configuration.setOwner(enrichUser(configuration.getOwner()));
        enrichUsers(configuration.getUsers());
    }

    /**
     * Lets the checked exception from writeValueAsString propagate without a throws clause.
     */
    @SneakyThrows
    protected String createTestPayload() {
        String text = "Microsoft Teams Confluence Connector url test. Please ignore.";
        // The same text fills both text fields of the message data.
        MessageData messageData = new MessageData(text, text, null);
        Message message = TeamsPayloadUtils.createToggleableItemsMessage(messageData);
        return ConnectorUtil.createObjectMapper(true).writeValueAsString(message);
    }

    protected void enrichUsers(List<User> users) {
        // A null or empty list returns early, so callers need no check.
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        // Return values are ignored because enrichUser changes each element in place.
        users.forEach(this::enrichUser);
    }

    protected User enrichUser(User user) {
        try {
            ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(user.getUserKey()));
            // When no user matches the key, the existing display name is kept.
            if (confluenceUser != null) {
                user.setDisplayName(confluenceUser.getFullName());
            }
        } catch (Exception e) {
            // Any failure, including a null user or key, is only logged, and processing continues
            // with the next user.
            log.error(e.getMessage(), e);
        }
        return user;
    }
}
