package com.velnezo.v2.validation;

/**
 * Bean Validation groups: Save runs when a record is stored, Get when it is read.
 */
public interface ValidationGroups {
    /**
     * Save is checked together with Default when a record is saved.
     */
    interface Save {}

    /**
     * Get is checked alone when a record is read, without Default.
     */
    interface Get {}
}
