package com.velnezo.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Whether the plug-in is licensed, from the host's licence manager.
 */
@Component
public class LicenseInfoProvider {
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseInfoProvider(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /** A licence is present and valid. */
    public boolean isLicensed() {
        return pluginLicenseManager.getLicense().isDefined() && pluginLicenseManager.getLicense().get().isValid();
    }
}
