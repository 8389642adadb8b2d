/*
 * Converts authorization settings between the stored AzureConfiguration form and the REST form. On
 * the way out to REST only the type is copied, and the personal access token is always replaced by
 * AbstractConfigurationService.TOKEN_MASK. On the way back the token is copied exactly as sent, so
 * a masked value comes back as the mask itself.
 */
package com.velnezo.confluence.azure.mapper;

import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.rest.model.AzureRestConfiguration;
import com.velnezo.confluence.common.service.AbstractConfigurationService;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public class AuthorizationMapper {
    /**
     * Null in, null out; the token held in the stored authorization is never copied into the REST
     * object.
     */
    AzureRestConfiguration.Authorization authorizationCtrlToRest(AzureConfiguration.Authorization authorization) {
        if (authorization == null) {
            return null;
        } else {
            AzureRestConfiguration.Authorization authorization1 = new AzureRestConfiguration.Authorization();
            authorization1.setType(authorization.getType());
            authorization1.setPersonalAccessToken(AbstractConfigurationService.TOKEN_MASK);
            return authorization1;
        }
    }

    AzureConfiguration.Authorization configurationRestToCtrl(AzureRestConfiguration.Authorization authorization) {
        if (authorization == null) {
            return null;
        } else {
            AzureConfiguration.Authorization authorization1 = new AzureConfiguration.Authorization();
            authorization1.setPersonalAccessToken(authorization.getPersonalAccessToken());
            authorization1.setType(authorization.getType());
            return authorization1;
        }
    }
}
