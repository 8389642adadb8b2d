package com.velnezo.v2.model;

/**
 * The repository sets the id from the row on every read and save.
 */
public interface IdModel {
    Integer getId();

    void setId(Integer id);
}
