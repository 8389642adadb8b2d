/*
 * Manages the plugin's global settings record on top of the shared settings base class, and adds
 * facts about the server to it. It supplies the default settings object, keeps the stored entity's
 * UUID on merge, and demands system administrator rights from the user on the current thread.
 * enrich fills a settings object with the site default locale, the default time zone, localized
 * date-time patterns and a summary of the plugin licence taken from the licence manager.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.service.OperationListener;
import com.velnezo.service.impl.AbstractGlobalSettingsService;

import jakarta.inject.Inject;

import java.time.ZoneId;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GlobalSettingsService extends AbstractGlobalSettingsService<ConfluenceGlobalSettings> {
    /**
     * Keys of the map built by getServerProperties. The time format key is only a prefix; each
     * FormatStyle adds a lower-case suffix, such as "confluence.time.format.short".
     */
    public static final String CONFLUENCE_LOCALE = "confluence.locale";
    public static final String CONFLUENCE_TIME_ZONE = "confluence.timezone";
    public static final String CONFLUENCE_TIME_FORMAT = "confluence.time.format";
    private final PermissionManager permissionManager;
    private final LocaleManager localeManager;
    private final TimeZoneManager timeZoneManager;
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public GlobalSettingsService(PluginSettingRepository<ConfluenceGlobalSettings> repository,
            List<OperationListener> operationListeners,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager) {

        super(repository, operationListeners);
        this.permissionManager = permissionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Requires an authenticated user on the current thread, because the result of
     * AuthenticatedUserThreadLocal.get() is dereferenced directly.
     */
    protected String getUser() {
        return AuthenticatedUserThreadLocal.get().getName();
    }

    /**
     * Reports missing rights by throwing a RuntimeException, not by returning a flag. Only system
     * administrators pass.
     */
    protected void hasUserAdminPermissions() {
        if (!permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }

    @Override
    protected ConfluenceGlobalSettings getDefaultSettings() {
        return new ConfluenceGlobalSettings();
    }

    /**
     * After the base merge, the incoming entity is given the stored entity's UUID, so it carries
     * the identifier of the existing record.
     */
    @Override
    protected void merge(ConfluenceGlobalSettings existingEntity, ConfluenceGlobalSettings newEntity) {
        super.merge(existingEntity, newEntity);
        newEntity.setUuid(existingEntity.getUuid());
    }

    /**
     * Builds one pattern for each FormatStyle value, using the same style for the date and the
     * time, the site default locale and the ISO chronology. The locale and the zone are then added
     * as strings; String.valueOf turns a null value into "null" instead of failing.
     */
    public Map<String, String> getServerProperties() {
        Map<String, String> properties = new HashMap<>();
        ZoneId zone = timeZoneManager.getDefaultTimeZone().toZoneId();
        Locale locale = localeManager.getSiteDefaultLocale();
        for (FormatStyle formatStyle: FormatStyle.values()) {
            String pattern = DateTimeFormatterBuilder
                    .getLocalizedDateTimePattern(formatStyle, formatStyle, IsoChronology.INSTANCE, locale);
            properties.put(CONFLUENCE_TIME_FORMAT + '.' + formatStyle.toString().toLowerCase(), pattern);
        }
        properties.put(CONFLUENCE_LOCALE, String.valueOf(locale));
        properties.put(CONFLUENCE_TIME_ZONE, String.valueOf(zone));
        return properties;
    }

    /**
     * Overwrites the properties and the licence on the given object each time it is called.
     */
    public void enrich(ConfluenceGlobalSettings globalSettings) {
        globalSettings.setProperties(getServerProperties());
        globalSettings.setLicense(getLicense());
    }

    /**
     * The status starts as "UNDEFINED" with no expiry date and no type, and it stays that way when
     * the manager returns null or an empty Option. A present licence sets "OK". Each error found
     * then replaces the status with the error's text, and the zoned expiry date is converted to a
     * java.util.Date through its instant.
     */
    private ConfluenceGlobalSettings.LicenseInfo getLicense() {
        ConfluenceGlobalSettings.LicenseInfo licenseInfo =
                new ConfluenceGlobalSettings.LicenseInfo("UNDEFINED", null, null);
        Option<PluginLicense> optionLicense = pluginLicenseManager.getLicense();
        if (optionLicense != null && optionLicense.isDefined()) {
            optionLicense.forEach(license -> {
                licenseInfo.setStatus("OK");
                license.getError().forEach(error -> {
                    licenseInfo.setStatus(error.toString());
                });
                license.getExpiryZonedDate().ifPresent(dateTime -> {
                    licenseInfo.setExpirationDate(Date.from(dateTime.toInstant()));
                });
                licenseInfo.setLicenseType(license.getLicenseType());
            });
        }
        return licenseInfo;
    }
}
