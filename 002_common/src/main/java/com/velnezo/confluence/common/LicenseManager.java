/*
 * Decides whether the plugin may run by asking the plugin license manager for its license and
 * accepting it only when one is present and valid. When the dev-mode environment property is true,
 * every check passes instead. That flag is read once in the constructor, so changing the property
 * later has no effect on an existing instance.
 */
package com.velnezo.confluence.common;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LicenseManager {

    private boolean isDevMode;
    private final PluginLicenseManager pluginLicenseManager;

    @Autowired
    public LicenseManager(@ComponentImport final PluginLicenseManager pluginLicenseManager, final Environment environment) {
        this.pluginLicenseManager = pluginLicenseManager;
        // Dev mode skips the license check
        this.isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }

    public boolean isLicensed() {
        boolean result = true;
        if(isDevMode) {
            log.info("Microsoft Teams Confluence Connector: License check is skipped");
        } else {
            final Option<PluginLicense> license = pluginLicenseManager.getLicense();
            // isDefined is checked first so get() runs only on a present Option; a missing license
            // and a present but invalid one both give false.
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
