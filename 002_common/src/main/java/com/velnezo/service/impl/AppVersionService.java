package com.velnezo.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.impl.AbstractPluginSettingRepository;
import com.velnezo.model.AppVersion;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The versions the host makes available (its own product and its installed apps), and the versions
 * last reported, stored by key.
 */
@Component
public class AppVersionService {
    private final PluginRepository<AppVersion> repository;
    private final PluginAccessor pluginAccessor;
    private final ApplicationProperties applicationProperties;

    @Inject
    public AppVersionService(@ComponentImport ActiveObjects activeObjects, @ComponentImport TransactionTemplate transactionTemplate,
                             @ComponentImport PluginAccessor pluginAccessor, @ComponentImport ApplicationProperties applicationProperties) {
        // The empty braces make an anonymous subclass, so AppVersion stays recorded as the type
        // argument of its generic superclass instead of being erased.
        this.repository = new AbstractPluginSettingRepository<AppVersion>(activeObjects, transactionTemplate) {
        };
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
    }

    /** The last reported version of the key, null when there is none. */
    public AppVersion get(String key) {
        return repository.getByKey(key);
    }

    public AppVersion save(AppVersion appVersion) {
        return repository.save(appVersion);
    }

    /** The host's version when the key names the host product (its display name in any case, e.g. "confluence"). */
    public AppVersion getLastAvailableProductVersion(String productKey) {
        String product = applicationProperties.getDisplayName();
        // The key is returned as the caller gave it, not in the display name's casing. A null key
        // matches nothing.
        return product.equalsIgnoreCase(productKey) ? new AppVersion(productKey, product, applicationProperties.getVersion()) : null;
    }

    /** The version of the app the host has, null when it has none of that key. */
    public AppVersion getLastAvailablePluginVersion(String pluginKey) {
        // A null key is answered with null without asking the plugin accessor.
        Plugin plugin = pluginKey == null ? null : pluginAccessor.getPlugin(pluginKey);
        return plugin == null ? null : new AppVersion(pluginKey, plugin.getName(), plugin.getPluginInformation().getVersion());
    }
}
