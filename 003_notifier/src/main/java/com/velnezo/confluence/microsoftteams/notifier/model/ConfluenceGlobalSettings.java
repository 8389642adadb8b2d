/*
 * Extends the shared global settings with Confluence-specific values: an instance UUID,
 * view-restricted-content permissions, a free-form property map, license details and a statistics
 * flag. The nested LicenseInfo groups license status, expiry and type.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.upm.api.license.entity.LicenseType;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.model.AbstractGlobalSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
public class ConfluenceGlobalSettings extends AbstractGlobalSettings {

    /**
     * Each new instance draws a fresh random UUID unless setUuid replaces it.
     */
    @Getter @Setter private String uuid = UUID.randomUUID().toString();
    @Getter @Setter private boolean allowNotificationsForViewRestrictedContent = false;
    @Getter @Setter private List<String> spacesWhereAllowedNotificationsForViewRestrictedContent = new ArrayList<>();
    /**
     * LinkedHashMap keeps properties in insertion order when iterated or serialized.
     */
    @Getter @Setter private Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Stays null until setLicense is called.
     */
    @Getter @Setter private LicenseInfo license;
    @Getter @Setter private boolean sendStatistics = true;

    public ConfluenceGlobalSettings() {
        super();
        setAnalyticsEnabled(true); // By default, start with analytics enabled.
    }

    /**
     * The no-argument constructor lets Jackson create an instance before setting fields, and the
     * all-arguments one takes status, expirationDate and licenseType in that order.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LicenseInfo {
        @Getter @Setter private String status;
        @Getter @Setter private Date expirationDate;
        @Getter @Setter private LicenseType licenseType;
    }
}
