/*
 * Reacts to plugin lifecycle events for this app, which is identified by PLUGIN_KEY. The
 * constructor registers the instance with PluginEventManager. The annotated handlers then receive
 * enable, install, disable and uninstall events for every plugin and ignore those with a different
 * key. On enable, it logs version and license details and makes sure a global settings record
 * exists, saving a default one when the repository is empty. The other handlers only write banner
 * lines to the log. Both onStop and destroy unregister the instance.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginInstalledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.repository.GlobalSettingsRepository;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(LifecycleAware.class)
@Slf4j
public class LifecycleEventListener implements LifecycleAware, DisposableBean {

    /**
     * Every handler compares the event's plugin key with this value and ignores the event on a
     * mismatch.
     */
    public static final String PLUGIN_KEY = "confluence-microsoft-teams-connector";

    private final PluginAccessor pluginAccessor;
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginEventManager pluginEventManager;
    private final String baseUrl;
    private final GlobalSettingsRepository globalSettingRepository;

    @Inject
    public LifecycleEventListener(@ComponentImport PluginAccessor pluginAccessor,
                                @ComponentImport PluginEventManager pluginEventManager,
                                @ComponentImport PluginLicenseManager pluginLicenseManager,
                                @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                                GlobalSettingsRepository globalSettingRepository) {
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.baseUrl = webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
        this.globalSettingRepository = globalSettingRepository;
                
        this.pluginEventManager = pluginEventManager;
        // Registration happens here, so the handlers are live from construction and onStart has
        // nothing to add.
        pluginEventManager.register(this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Both this method and destroy unregister. Any runtime failure from unregister is logged
        // rather than thrown, so either path can run first.
        safeUnregisterListener();
    }

    public void destroy() {
        safeUnregisterListener();
    }

    @PluginEventListener
    public void onEnabled(PluginEnabledEvent event) {
        String appKey = event.getPlugin().getKey();
        // Checks both the event's key and the accessor's enabled state, so settings are only set
        // up once the plugin reports itself enabled.
        if (appKey.equals(PLUGIN_KEY) && pluginAccessor.isPluginEnabled(PLUGIN_KEY)) {
            printPluginInformation();
            initGlobalSettings();
        }
    }

    private void initGlobalSettings() {
        try {
        	// Only the first stored record is looked at. If several exist, none is added or
        	// removed.
        	ConfluenceGlobalSettings globalSettings = globalSettingRepository.getAll().stream().findFirst().orElse(null);
            // With an empty repository, a default ConfluenceGlobalSettings is saved so that later
            // reads of the repository find a record.
            if(globalSettings == null){
                globalSettings = new ConfluenceGlobalSettings();
                globalSettingRepository.save(globalSettings);
            }
        } catch (Exception e) {
            // A failure is logged as a warning and does not stop the enable handler. The settings
            // then stay absent until the next enable event.
            log.warn(e.getMessage(), e);
        }
    }

    @PluginEventListener
    public void onInstalled(PluginInstalledEvent event) {
        String appKey = event.getPlugin().getKey();
        if (appKey.equals(PLUGIN_KEY)) {
            printDependencies();
        }
    }

    @PluginEventListener
    public void onDisabled(PluginDisabledEvent event) {
        String appKey = event.getPlugin().getKey();
        if (appKey.equals(PLUGIN_KEY)) {
            log.info(
                    "+++++++++++++++++++++++++" + " Microsoft Teams Confluence Connector Disabled " + "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++");
        }
    }

    @PluginEventListener
    public void onUninstalled(PluginUninstalledEvent event) {
        String appKey = event.getPlugin().getKey();
        if (appKey.equals(PLUGIN_KEY)) {
            log.info(
                    "+++++++++++++++++++++++++" + " Microsoft Teams Confluence Connector Uninstalled " + "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++" +
                            "+++++++++++++++++++++++++");
        }
    }

    private void printPluginInformation() {
        try {
            Option<PluginLicense> license = pluginLicenseManager.getLicense();
            // An undefined Option means no license is present, and that is reported in the log in
            // place of the license details.
            if (license.isDefined()) {
                PluginLicense pluginLicense = license.get();
                // A null plugin lookup is wrapped in Optional, so the banner is skipped rather
                // than throwing.
                Optional<Plugin> plugin = Optional.ofNullable(pluginAccessor.getPlugin(PLUGIN_KEY));
                plugin.ifPresent(thePlugin -> {
                    log.warn("\n\n" + "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                    log.warn("Microsoft Teams Confluence Connector " + thePlugin.getPluginInformation().getVersion() + " is started, instance: " + pluginLicense.getServerId() +
                            "\nLicense: " + pluginLicense.getSupportEntitlementNumber().getOrElse("") + ", " + pluginLicense.getLicenseType().toString() +
                            " expires: " + pluginLicense.getExpiryDate() +
                            "\nLicensed to: " + pluginLicense.getOrganization().getName());
                    log.warn("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n\n");
                });
            } else {
                log.warn("\n\n" + "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
                log.warn("Microsoft Teams Confluence Connector has not license defined.");
                log.warn("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n\n");
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading the license details is logged at debug level only,
            // so onEnabled still goes on to initGlobalSettings.
            log.debug("Unexpected error initialising plugin state for Microsoft Teams Confluence Connector:", e);
        }
    }

    private void printDependencies() {
        log.warn("\n\n" + "+++++++++++++++++++++++++" + " Microsoft Teams Confluence Connector dependencies " + "+++++++++++++++++++++++++" +
                "+++++++++++++++++++++++++" +
                "+++++++++++++++++++++++++" +
                "+++++++++++++++++++++++++" +
                "+++++++++++++++++++++++++\n");
        log.warn("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n\n");
    }

    private void safeUnregisterListener() {
        try {
            pluginEventManager.unregister(this);
        } catch (RuntimeException e) {
            // The failure is logged as an error and swallowed, so shutdown continues.
            log.error("Failed to unregister listener.", e);
        }
    }

    private String getPluginVersion() {
        // Gives null when no plugin is found under PLUGIN_KEY.
        return Optional.ofNullable(pluginAccessor.getPlugin(PLUGIN_KEY))
                .map(plugin -> plugin.getPluginInformation().getVersion())
                .orElse(null);
    }

    private String getBaseUrl() {
        return baseUrl;
    }

    private String getConfluenceVersion() {
        return GeneralUtil.getVersionNumber();
    }

    private boolean isLicenseValid() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // A license must be both present and valid for this to be true; an installed but invalid
        // license gives false.
        return license.isDefined() && license.get().isValid();
    }
}
