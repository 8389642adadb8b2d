package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The app's one settings row: where the app works (enabled only in the allowed keys, or disabled
 * in the ignored keys), the URL rules and whether usage analytics is on.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractGlobalSettings extends AbstractPluginEntity {
    private List<String> allowedKeys = new ArrayList<>();
    private List<String> ignoredKeys = new ArrayList<>();
    private boolean appDisabledInEntities;
    /**
     * Renaming this field renames its JSON property too, since Lombok's accessors and Jackson
     * follow the field name.
     */
    private boolean appEnabledInEntitites;
    /**
     * Starts empty, so any http(s) URL passes until prefixes are listed.
     */
    private UrlManagement urlManagement = new UrlManagement();
    private boolean analyticsEnabled;
}
