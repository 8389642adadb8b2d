/*
 * Turns an AzureConfiguration into a generic persistence row. The whole object goes in as JSON
 * content, while the key, a level-dependent tag and the fixed type are copied into their own
 * columns for lookups.
 */
package com.velnezo.confluence.azure.ao.converters;

import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;

import lombok.SneakyThrows;

public class AzureConfigurationConverter implements PersistentConverter<BasePersistenceEntity, AzureConfiguration> {

    @Override
    @SneakyThrows
    public BasePersistenceEntity convertToAo(final AzureConfiguration target) {
        BasePersistenceEntity persistenceEntity = new BasePersistenceEntity();
        // A missing id maps to 0, so a configuration that has not been saved yet produces a row
        // with ID 0.
        persistenceEntity.setID(target.getId() == null ? 0 : target.getId().intValue());
        persistenceEntity.setKey(target.getKey());
        persistenceEntity.setTag(AzureConfigurationConverter.getTag(target));
        persistenceEntity.setType(AzureConfiguration.TYPE);
        // The whole object, key and tag included, is serialised as JSON content, so the content
        // column holds the full state for reading back.
        persistenceEntity.setContent(ConnectorUtil.createObjectMapper().writeValueAsString(target));

        return persistenceEntity;
    }
    
    public static String getTag(AzureConfiguration target) {
        // Picks the tag by level. For example, a SPACE configuration with space key "DEV" is
        // tagged "DEV", while a GLOBAL one gets the shared ALL_SPACES constant. A null level
        // throws a NullPointerException at the switch itself, before the default branch is
        // reached.
        switch (target.getLevel()) {
            case GLOBAL:
                return AzureConfiguration.ALL_SPACES;
            case PERSONAL:
                return target.getUserKey();
            case SPACE:
                return target.getSpaceKey();
            default:
                throw new RuntimeException("Unknown level: " + target.getLevel());
        }
    }
}
