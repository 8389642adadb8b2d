package com.velnezo.service;

import com.velnezo.model.BaseDestination;

/**
 * Checks that a destination leads to a URL that may be used; throws IllegalArgumentException
 * otherwise.
 */
public interface DestinationValidator {

    /**
     * Called on save for each configuration that holds a destination.
     */
    void validate(BaseDestination destination);
}
