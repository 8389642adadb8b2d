/*
 * REST form of an Azure DevOps connection configuration: its name, host, organization and
 * authorization, plus the scope it applies to (level, one space or user, included and excluded
 * spaces). Jackson skips the owner and source key properties and ignores unknown ones.
 */
package com.velnezo.confluence.azure.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.confluence.common.service.AbstractConfigurationService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EntityType(AzureConfiguration.TYPE)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"owner", "sourceKey", "sourceKeys"})
@JsonAutoDetect
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
public class AzureRestConfiguration {
    // Equality uses only id, so instances sharing an id are equal whatever else differs, and two
    // with null ids are equal too.
    @EqualsAndHashCode.Include
    private Integer id;

    private boolean enabled = true;

    private String lastModified;

    private String name;

    private Authorization authorization = new Authorization();

    private String baseUrl;

    private String organization;

    private UserHolder createdBy;

    private ConfigurationLevel level = ConfigurationLevel.GLOBAL;

    private SpaceHolder space;

    private UserHolder user;

    private List<SpaceHolder> includedSpaces = new ArrayList<>();

    private List<SpaceHolder> excludedSpaces = new ArrayList<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect
    public static class Authorization implements Serializable {
        @ToString.Exclude
        private String personalAccessToken = AbstractConfigurationService.TOKEN_MASK;

        private AzureConfiguration.AuthorizationType type = AzureConfiguration.AuthorizationType.PAT;
    }
}
