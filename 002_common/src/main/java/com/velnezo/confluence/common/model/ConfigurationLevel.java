/*
 * Lists the three levels at which a configuration can be stored.
 */
package com.velnezo.confluence.common.model;

public enum ConfigurationLevel implements com.velnezo.model.ConfigurationLevel {

    PERSONAL,
    GLOBAL,
    SPACE;

}
