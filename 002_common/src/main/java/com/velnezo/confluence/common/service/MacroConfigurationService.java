/*
 * Contract for looking up a configuration of type T from search parameters of type K.
 */
package com.velnezo.confluence.common.service;

public interface MacroConfigurationService<T, K> {

    T get(K searchParameters);

}
