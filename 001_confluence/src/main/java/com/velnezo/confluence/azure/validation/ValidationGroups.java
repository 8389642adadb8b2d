/*
 * Marker interfaces naming the write and read Bean Validation groups.
 */
package com.velnezo.confluence.azure.validation;

public class ValidationGroups {
    public interface Write {}
    public interface Read {}
}
