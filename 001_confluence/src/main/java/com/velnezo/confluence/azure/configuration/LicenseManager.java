/*
 * Decides whether the plugin may run its licensed features, either through a development-mode
 * property that skips the check or by asking the plugin license manager for a valid license. The
 * flag is read once in the constructor, so a later change to the property has no effect until the
 * component is created again.
 */
package com.velnezo.confluence.azure.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("azureLicenseManager")
public class LicenseManager {
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    private boolean isDevMode;
    private final PluginLicenseManager pluginLicenseManager;

    @Autowired
    public LicenseManager(@ComponentImport PluginLicenseManager pluginLicenseManager,
                          Environment environment) {
        this.pluginLicenseManager = pluginLicenseManager;
        // A missing property defaults to false, so the real license check runs unless the property
        // is set to true.
        isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }

    public boolean isLicensed() {
        boolean result = true;

        if (isDevMode) {
            log.info("Microsoft Teams Confluence Connector: License check is skipped");
        } else {
            Option<PluginLicense> license = pluginLicenseManager.getLicense();

            // An absent license and a present but invalid one both give false; get() is only
            // reached once isDefined() holds.
            result = license.isDefined() && license.get().isValid();
        }

        if (result) {
            log.info("Azure DevOps Confluence Connector: Plugin licensed.");

        } else {
            log.error("Azure DevOps Confluence Connector: There is no valid licence");
        }

        return result;
    }
}
