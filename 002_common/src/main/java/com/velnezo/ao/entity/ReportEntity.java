package com.velnezo.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One scheduled report or alert configuration: a model kept as JSON in CONTENT, found by TYPE, TAG and KEY.
 */
@Preload
@Table("mwf_report")
public interface ReportEntity extends Entity, PersistenceEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("ID")
    int getID();

    /**
     * Several configuration kinds share this table, and TYPE keeps each repository to its own
     * rows.
     */
    @NotNull
    @Indexed
    String getType();

    void setType(String type);

    @Indexed
    String getTag();

    void setTag(String tag);

    @Indexed
    String getKey();

    void setKey(String key);

    /**
     * Unlimited length so large JSON fits; NotNull, so every saved model must serialize to
     * content.
     */
    @StringLength(StringLength.UNLIMITED)
    @NotNull
    String getContent();

    void setContent(String content);
}
