/*
 * Holds the plugin-wide Azure settings persisted through its converter: whether personal
 * configurations are allowed, a fallback flag, the REST client cache size and expiry, and the
 * output date format. Cache values start from the client's defaults. The date format starts as
 * NONE, so dates pass through as received. getKey gives the record a random UUID the first time it
 * is read.
 */
package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.confluence.azure.ao.converters.AzureGlobalSettingsConverter;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.model.IdModel;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
@Persistence(entityType = AzureGlobalSettings.TYPE, converter = AzureGlobalSettingsConverter.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
public class AzureGlobalSettings extends AbstractPluginEntity implements IdModel {
    public static final String TYPE = "AZURE_GLOBAL_SETTINGS";
    private String key;
    private boolean allowPersonal = true;
    private boolean fallback = true;
    private int cacheMaxEntries = CacheableAzureRestClient.DEFAULT_MAX_ENTRIES;
    private long cacheExpirationInSeconds = CacheableAzureRestClient.DEFAULT_EXPIRATION_IN_SECONDS; //10 minutes
    private AzureDateTimeFormat dateTimeFormat = AzureDateTimeFormat.NONE;

    /**
     * Assigns a random UUID when none is stored, so a new settings object gets a stable key on its
     * first read.
     */
    public String getKey() {
        if (key == null) {
            key = UUID.randomUUID().toString();
        }
        return key;
    }
}
