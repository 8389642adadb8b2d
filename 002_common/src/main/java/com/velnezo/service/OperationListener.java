package com.velnezo.service;

/**
 * Told of each record a configuration service has saved or deleted.
 */
public interface OperationListener {
    /**
     * Receives what the repository saved, called after the save has happened.
     */
    void onSave(Object record);

    void onDelete(Object record);
}
