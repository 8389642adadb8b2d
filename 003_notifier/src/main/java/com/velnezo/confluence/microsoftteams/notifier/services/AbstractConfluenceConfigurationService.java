/*
 * Adds Confluence user handling to the generic AbstractConfigurationService for entities stored in
 * a PluginRepository. Space-admin checks wrap the ConfluenceUser in the shared User model and hand
 * it to ValidationHelper. Deleting by key first loads the entity, then deletes it by id. User
 * objects are filled in place with the full name and ConfluenceUser looked up through
 * UserAccessor. Subclasses must say which space keys a configuration touches.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.ValidationHelper;
import com.velnezo.model.User;
import com.velnezo.service.OperationListener;
import com.velnezo.service.impl.AbstractConfigurationService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class AbstractConfluenceConfigurationService<T extends PluginEntity>
        extends AbstractConfigurationService<T> implements ConfluenceConfigurationService<T> {

    protected final UserAccessor userAccessor;

    public AbstractConfluenceConfigurationService(PluginRepository<T> pluginRepository,
                                                  List<OperationListener> operationListeners,
                                                  ValidationHelper validationHelper,
                                                  UserAccessor userAccessor) {
        super(pluginRepository, operationListeners, validationHelper);
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean isSpaceAdmin(String spaceKey, ConfluenceUser user) {
        // Builds a User from the user's key string and name, so user must not be null.
        return validationHelper.isSourceAdmin(spaceKey, new User(user, user.getKey().getStringValue(), user.getName()));
    }

    @Override
    public T deleteByKey(String key) {
        // The result of getByKey is dereferenced directly, so a key with no stored entity gives a
        // NullPointerException. The delete runs with permission checks enabled.
        T existingConfiguration = pluginRepository.getByKey(key);
        return super.delete(existingConfiguration.getId(), true);
    }

    protected void enrichUsers(List<User> users) {
        // A null or empty list returns at once without any lookups.
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        users.forEach(this::enrichUser);
    }

    protected User enrichUser(User user) {
        try {
            if (user == null) {
                return user;
            }
            // The lookup is by the stored user key. When it finds a user, the display name is
            // overwritten with the full name and the ConfluenceUser is attached. Any exception is
            // logged, and the same instance is returned, possibly unchanged. That is why
            // enrichUsers can ignore the return value.
            ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(user.getUserKey()));
            if (confluenceUser != null) {
                user.setDisplayName(confluenceUser.getFullName());
                user.setUser(confluenceUser);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return user;
    }

    /**
     * Subclasses map a configuration to the space keys it refers to.
     */
    protected abstract List<String> getSpaceKeys(T configuration);

}
