package com.velnezo.model;

/**
 * The level a configuration applies at; each product names its own levels.
 */
public interface ConfigurationLevel {
}
