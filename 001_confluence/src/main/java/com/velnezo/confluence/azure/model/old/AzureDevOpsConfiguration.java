/*
 * Holds one stored Azure DevOps integration setting in an older shape. Connection details (token,
 * base URL, organization) live in a nested object, and a level says whether the entry applies
 * globally, to one space or to one user, alongside a list of space sources. getKey assigns a
 * random identifier the first time it is read, and getTag maps the level to the value that scopes
 * the entry. Jackson skips unknown properties and the key and tag properties when reading, and
 * clone gives the copy its own nested configuration and sources list.
 */
package com.velnezo.confluence.azure.model.old;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.model.Source;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
@EntityType("AZURE_CONFIGURATION")
@JsonIgnoreProperties(value = { "key", "tag"}, ignoreUnknown = true )
@JsonAutoDetect
public class AzureDevOpsConfiguration extends AbstractPluginEntity implements Cloneable {

    // Tag returned for every GLOBAL entry, so all global entries share this one value.
    public static final String ALL_SPACES = "05f11044-da77-41a8-ac66-a9388ffd0925";
    public static final String DEFAULT_BASE_URL = "https://dev.azure.com";

    private String addonId = "azure-devops-confluence-integration";
    // Left out of the generated toString; the nested class also excludes the token from its own
    // toString.
    @ToString.Exclude
    private Configuration configuration = new Configuration();
    private String key;
    private ConfigurationLevel level = ConfigurationLevel.GLOBAL;
    private String spaceKey;
    private String userKey;
    protected List<SourceEntity> sources = new ArrayList<>();

    // This getter changes state: the first read stores a random UUID and later reads return that
    // same value.
    public String getKey() {
        if (key == null) {
            key = UUID.randomUUID().toString();
        }
        return key;
    }

    // GLOBAL maps to ALL_SPACES, PERSONAL to userKey and SPACE to spaceKey, and the result is null
    // if that key is unset. A null level makes the switch throw NullPointerException.
    public String getTag() {
        switch (level) {
            case GLOBAL:
                return ALL_SPACES;
            case PERSONAL:
                return userKey;
            case SPACE:
                return spaceKey;
            default: throw new RuntimeException("Unknown level: " + level);
        }
    }

    // super.clone copies fields shallowly, so the nested configuration and the list are replaced
    // here. The SourceEntity elements stay shared, and null sources stay null.
    @Override
    public AzureDevOpsConfiguration clone() {
        try {
            AzureDevOpsConfiguration clone = (AzureDevOpsConfiguration) super.clone();
            clone.setConfiguration(getConfiguration().clone());
            clone.setSources(getSources() == null ? null : new ArrayList<>(getSources()));
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this catch cannot be reached.
            throw new AssertionError();
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect
    public static class Configuration implements Serializable, Cloneable {

        @ToString.Exclude
        private String personalAccessToken;
        private String baseUrl = DEFAULT_BASE_URL;
        private boolean useBaseUrl;

        private String organization;
        private boolean useOrganization;

        @Override
        public Configuration clone() {
            try {
                // Every field is a String or a boolean, so a shallow copy is independent of the
                // original.
                return (Configuration) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }

    }

    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SourceEntity implements Source {

        private String spaceKey;

    }

}
