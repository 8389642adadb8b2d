package com.velnezo.model;

/**
 * A named configuration that sends its messages to a destination.
 */
public interface DestinationHolder<D extends BaseDestination> {

    /**
     * Implementations differ: one returns null when empty, another creates one.
     */
    D getDestination();

    String getName();
}
