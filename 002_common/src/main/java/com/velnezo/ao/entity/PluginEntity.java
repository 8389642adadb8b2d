package com.velnezo.ao.entity;

/**
 * A plug-in model stored by the repositories: its row id, and the key and tag the row is found by.
 */
public interface PluginEntity {

    /**
     * Null before the first save; saving and reading set it to the row ID.
     */
    Integer getId();

    void setId(Integer id);

    String getKey();

    String getTag();
}
