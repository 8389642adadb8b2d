package com.velnezo.model;

import com.velnezo.ao.entity.PluginEntity;

/**
 * An entity that applies at a level (global, space, personal): the source key names its space,
 * the owner its user.
 */
public interface LevelPluginEntity<L extends ConfigurationLevel> extends PluginEntity {

    L getLevel();

    void setLevel(L level);

    User getOwner();

    void setOwner(User owner);

    /**
     * The space key; AbstractUrlConfiguration tags non-personal URLs with it.
     */
    String getSourceKey();

    void setSourceKey(String sourceKey);
}
