/*
 * Turns the global settings object into a generic persistence row. It stores the settings' JSON as
 * content and copies the key and a fixed type into their own columns.
 */
package com.velnezo.confluence.azure.ao.converters;

import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import lombok.SneakyThrows;

public class AzureGlobalSettingsConverter implements PersistentConverter<BasePersistenceEntity, AzureGlobalSettings> {
    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(final AzureGlobalSettings target) {
        BasePersistenceEntity persistenceEntity = new BasePersistenceEntity();
        persistenceEntity.setID(target.getId() == null ? 0 : target.getId().intValue());
        persistenceEntity.setKey(target.getKey());
        // Always tagged ALL_SPACES, the same tag that GLOBAL configurations use, so only the type
        // column tells the two apart.
        persistenceEntity.setTag(AzureConfiguration.ALL_SPACES);
        persistenceEntity.setType(AzureGlobalSettings.TYPE);
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));

        return persistenceEntity;
    }
}
