package com.velnezo.v2.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The columns of one stored row; an ID of 0 means the row is new.
 */
@Data
@NoArgsConstructor
public class BasePersistenceEntity {
    /**
     * Lombok derives getID and setID from this name, and those are the accessors the repository
     * calls.
     */
    private int ID;
    private String key;
    private String tag;
    private String type;
    private String content;
}
