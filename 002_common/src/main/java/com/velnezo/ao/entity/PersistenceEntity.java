package com.velnezo.ao.entity;

/**
 * Columns of a row that holds one model as JSON: its type, tag, key and content.
 */
public interface PersistenceEntity {

    String getType();

    void setType(String type);

    String getTag();

    void setTag(String tag);

    String getKey();

    void setKey(String key);

    /**
     * The model as JSON; the other columns exist for lookup.
     */
    String getContent();

    void setContent(String content);
}
