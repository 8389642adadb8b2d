package com.velnezo.model;

import java.util.List;

/**
 * An entity that covers a list of sources (spaces) by key.
 */
public interface SourcePluginEntity {

    /**
     * Space keys, not Source objects; one key per covered space.
     */
    List<String> getSourceKeys();

    void setSourceKeys(List<String> sourceKeys);
}
