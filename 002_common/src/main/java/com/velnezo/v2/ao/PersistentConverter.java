package com.velnezo.v2.ao;

/**
 * Turns a model T into its stored row E; rows are read back from their JSON content.
 */
public interface PersistentConverter<E, T> {
    /**
     * The returned row's type must not be null, and its ID selects the row to update.
     */
    E convertToAo(T target);
}
