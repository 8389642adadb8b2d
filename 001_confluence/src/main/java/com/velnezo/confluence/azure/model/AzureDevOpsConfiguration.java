/*
 * Plugin entity holding one Azure DevOps connection setup at the global, space or personal level,
 * plus nested connection details and a list of space sources. The level selects which field getTag
 * returns as the owner tag. clone copies the nested configuration and the sources list, so changes
 * to the copy's token do not reach the original.
 */
package com.velnezo.confluence.azure.model;

import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.model.Source;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@EntityType("AZURE_CONFIGURATION")
@JsonIgnoreProperties(ignoreUnknown = true, value = { "key", "tag" })
@JsonAutoDetect
@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true, exclude = "configuration")
public class AzureDevOpsConfiguration extends AbstractPluginEntity implements Cloneable {
    // getTag returns this fixed tag for GLOBAL configurations, because they have no space or user
    // key of their own.
    public static final String ALL_SPACES = "05f11044-da77-41a8-ac66-a9388ffd0925";
    public static final String DEFAULT_BASE_URL = "https://dev.azure.com";

    private String addonId = "azure-devops-confluence-integration";

    private Configuration configuration = new Configuration();

    private String key;
    private Level level = Level.GLOBAL;
    private String spaceKey;
    private String userKey;

    protected List<SourceEntity> sources = new ArrayList<SourceEntity>();

    // The key is created lazily on first read and then kept, so repeated calls give the same
    // random UUID. Because the class ignores "key" in JSON, the key never comes from request
    // bodies.
    public String getKey() {
        if (key == null) {
            key = UUID.randomUUID().toString();
        }
        return key;
    }

    // For example, a SPACE configuration with spaceKey "DEV" yields "DEV". A null level makes the
    // switch throw a NullPointerException before the default branch is reached.
    public String getTag() {
        switch (level) {
        case GLOBAL:
            return ALL_SPACES;
        case PERSONAL:
            return userKey;
        case SPACE:
            return spaceKey;
        default:
            throw new RuntimeException("Unknown level: " + level);
        }
    }

    @Override
    public AzureDevOpsConfiguration clone() {
        try {
            // super.clone is shallow, so the nested Configuration and the list are replaced below,
            // while the SourceEntity elements stay shared.
            final AzureDevOpsConfiguration clone = (AzureDevOpsConfiguration) super.clone();
            clone.setConfiguration(getConfiguration().clone());
            clone.setSources(getSources() == null ? null : new ArrayList<AzureDevOpsConfiguration.SourceEntity>(getSources()));
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch cannot run.
            throw new AssertionError();
        }
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class SourceEntity implements Source {
        private String spaceKey;

        @SuppressWarnings("unused")
        public SourceEntity() {
        }

        public SourceEntity(String spaceKey) {
            this.spaceKey = spaceKey;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect
    @Data
    @ToString(exclude = "personalAccessToken")
    public static class Configuration implements Serializable, Cloneable {
        private String personalAccessToken;
        private String baseUrl = DEFAULT_BASE_URL;
        private boolean useBaseUrl;
        private String organization;
        private boolean useOrganization;

        @Override
        public Configuration clone() {
            try {
                return (Configuration) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }
    }

    public enum Level {
        PERSONAL, GLOBAL, SPACE
    }
}
