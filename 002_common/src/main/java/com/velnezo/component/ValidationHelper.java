package com.velnezo.component;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.User;
import com.velnezo.service.DestinationValidator;

/**
 * The product's permission and level rules for configuration entities. A source is what a level
 * other than global or personal belongs to (a space).
 */
public interface ValidationHelper {

    /** An empty user for an anonymous request. */
    User getCurrentUser();

    /**
     * Global administrators pass every read, write and delete check.
     */
    boolean isGlobalAdmin(User user);

    /** The source of the key, or null when there is none. */
    Object getSourceByKey(String sourceKey);

    /**
     * Called with a null source when no source exists for the key.
     */
    boolean isSourceAdmin(Object source, User user);

    <T extends LevelPluginEntity> boolean isPersonalLevel(T entity);

    /**
     * Takes any object, because entities without a level are judged by it too.
     */
    boolean isGlobalLevel(Object entity);

    /** Whether the entity is meant for the source of the key (all of them for a blank key). */
    <T extends LevelPluginEntity> boolean isSourceLevel(T entity, String sourceKey);

    /** Puts the entity's level, owner and source keys in order before it is saved; throws when they do not fit. */
    void validateLevel(PluginEntity entity);

    /**
     * Takes the user as a parameter, so it can judge users other than the current one.
     */
    boolean hasReadPermissions(Object entity, User user);

    /** Each throws when the current user lacks the right. */
    void checkReadPermissions(Object entity);

    void checkWritePermissions(Object entity);

    void checkDeletePermissions(Object entity);

    DestinationValidator getDestinationValidator();

    void setDestinationValidator(DestinationValidator destinationValidator);
}
