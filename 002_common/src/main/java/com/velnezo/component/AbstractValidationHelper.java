package com.velnezo.component;

import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.SourcePluginEntity;
import com.velnezo.model.User;

import java.util.Collections;
import java.util.List;

/**
 * Rights by level: global administrators may do everything; global entities are theirs only,
 * personal ones are their owner's, and the others belong to the administrators of all their
 * sources. Writing and deleting take the same right as reading.
 */
public abstract class AbstractValidationHelper implements ValidationHelper {

    @Override
    public boolean hasReadPermissions(Object entity, User user) {
        // Global administrators pass before any level or source check.
        if (isGlobalAdmin(user)) {
            return true;
        }
        if (entity instanceof LevelPluginEntity && isPersonalLevel((LevelPluginEntity<?>) entity)) {
            User owner = ((LevelPluginEntity<?>) entity).getOwner();
            // Both keys must be present, so a user without a key never reads a personal entity.
            return user.getUserKey() != null && owner != null && user.getUserKey().equals(owner.getUserKey());
        }
        // Non-level entities at global level are for global administrators only.
        if (!(entity instanceof LevelPluginEntity) && isGlobalLevel(entity)) {
            return false;
        }
        List<String> sourceKeys = getSourceKeys(entity);
        // No source keys means no access. With several, the user must administer every one.
        return !sourceKeys.isEmpty() && sourceKeys.stream().allMatch(key -> isSourceAdmin(getSourceByKey(key), user));
    }

    @Override
    public void checkReadPermissions(Object entity) {
        if (!hasReadPermissions(entity, getCurrentUser())) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }

    @Override
    public void checkWritePermissions(Object entity) {
        // Writing takes exactly the read right.
        checkReadPermissions(entity);
    }

    @Override
    public void checkDeletePermissions(Object entity) {
        // Deleting takes exactly the write right, and so the read right.
        checkWritePermissions(entity);
    }

    private List<String> getSourceKeys(Object entity) {
        if (entity instanceof LevelPluginEntity) {
            // A level entity always gives one key, even a null one.
            return Collections.singletonList(((LevelPluginEntity<?>) entity).getSourceKey());
        }
        if (entity instanceof SourcePluginEntity) {
            return ((SourcePluginEntity) entity).getSourceKeys();
        }
        return Collections.emptyList();
    }
}
