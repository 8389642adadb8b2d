/*
 * Read-only access to a configuration, as used by link processors to fetch settings.
 */
package com.velnezo.confluence.common.service;

public interface MacroConfigurationService<T> {

    T get();
}
