package com.velnezo.model;

/**
 * A space a configuration takes its content from.
 */
public interface Source {
    /**
     * The key of the space content is taken from.
     */
    String getSpaceKey();
}
