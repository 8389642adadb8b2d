/*
 * Holds one Azure DevOps connection: a display name, base URL, organization, personal-access-token
 * authorization, a level with its owning space or user, and lists of included and excluded spaces.
 * It is persisted through its converter under TYPE and mapped to JSON with unknown properties
 * ignored. Bean validation checks it for the save and get groups. getKey creates a random key on
 * first use, clone copies the nested authorization and both lists, and isSpaceAllowed decides
 * whether the configuration applies to a given space.
 */
package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.confluence.azure.ao.converters.AzureConfigurationConverter;
import com.velnezo.confluence.azure.validation.LevelPermissionConstraint;
import com.velnezo.confluence.azure.validation.SpacePermissionConstraint;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.model.IdModel;
import com.velnezo.v2.validation.ValidationGroups;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.URL;

@Persistence(entityType = AzureConfiguration.TYPE, converter = AzureConfigurationConverter.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
@LevelPermissionConstraint(groups = {ValidationGroups.Save.class, ValidationGroups.Get.class})
@JsonAutoDetect
public class AzureConfiguration extends AbstractPluginEntity implements Cloneable, IdModel {
    // Entity type name that @Persistence uses to store and find these records.
    public static final String TYPE = "AZURE_CONFIGURATION_2";
    public static final String ALL_SPACES = "05f11044-da77-41a8-ac66-a9388ffd0925";
    public static final String DEFAULT_BASE_URL = "https://dev.azure.com";

    // Stays null until getKey first runs, which then fixes it for the object's lifetime.
    private String key;

    @NotBlank
    private String name;

    // Starts as an empty Authorization so callers can set its fields without a null check.
    @NotNull
    private Authorization authorization = new Authorization();

    @NotBlank
    @URL
    private String baseUrl;

    private String organization;

    private String createdBy;

    // Defaults to GLOBAL; only the SPACE level makes isSpaceAllowed compare against spaceKey.
    @NotNull
    private ConfigurationLevel level = ConfigurationLevel.GLOBAL;

    @SpacePermissionConstraint
    private String spaceKey;

    private String userKey;

    // Consulted by isSpaceAllowed only when non-empty; an empty list lets every space through.
    private List<@NotBlank String> includedSpaceKeys = new ArrayList<>();

    private List<@NotBlank String> excludedSpaceKeys = new ArrayList<>();

    public enum AuthorizationType {
        PAT
    }

    // Requires the inherited enabled flag and a non-blank token, so an enabled configuration
    // without a token counts as unusable.
    public boolean isEnabledAndConfigured() {
        return isEnabled() && getAuthorization() != null && getAuthorization().isConfigured();
    }

    // super.clone copies fields shallowly, so the authorization and both lists are replaced with
    // copies. That way, changing the clone's token or space lists leaves the original untouched,
    // while null lists stay null.
    @Override
    public AzureConfiguration clone() {
        try {
            AzureConfiguration clone = (AzureConfiguration) super.clone();
            clone.setAuthorization(this.getAuthorization().clone());
            clone.setIncludedSpaceKeys(this.getIncludedSpaceKeys() == null ? null : new ArrayList<>(this.getIncludedSpaceKeys()));
            clone.setExcludedSpaceKeys(this.getExcludedSpaceKeys() == null ? null : new ArrayList<>(this.getExcludedSpaceKeys()));
            return clone;
        } catch (CloneNotSupportedException e) {
            // Unreachable because the class implements Cloneable, so super.clone cannot throw
            // here.
            throw new AssertionError();
        }
    }

    // With onlyExplicitlyIncluded and no included fields, toString prints no field values, so the
    // token never appears in it.
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString(onlyExplicitlyIncluded = true)
    public static class Authorization implements Serializable, Cloneable {
        @NotBlank
        private String personalAccessToken;

        private AuthorizationType type = AuthorizationType.PAT;

        @Override
        public Authorization clone() {
            try {
                // A shallow copy is enough because both fields are a String and an enum, which are
                // immutable.
                return (Authorization) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }

        public boolean isConfigured() {
            return StringUtils.isNotBlank(personalAccessToken);
        }
    }

    // Replaces the Lombok getter so that a missing key gets a random UUID on first read; later
    // reads return the same value.
    public String getKey() {
        if (key == null) {
            key = UUID.randomUUID().toString();
        }
        return key;
    }

    // A blank key always passes, and SPACE level only accepts its own spaceKey, ignoring both
    // lists. Otherwise the include list filters first and the exclude list second. For example,
    // with included [A, B] and excluded [B], space A passes, while B and C are rejected.
    public boolean isSpaceAllowed(String spaceKey) {
        if (StringUtils.isBlank(spaceKey)) {
            return true;
        }
        if (ConfigurationLevel.SPACE.equals(this.level)) {
            return this.spaceKey.equals(spaceKey);
        }
        if (CollectionUtils.isNotEmpty(this.includedSpaceKeys)
                && !this.includedSpaceKeys.contains(spaceKey)) {
            return false;
        }
        if (CollectionUtils.isNotEmpty(this.excludedSpaceKeys)
                && this.excludedSpaceKeys.contains(spaceKey)) {
            return false;
        }
        return true;
    }
}
