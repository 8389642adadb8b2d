/*
 * Converts between a user key string and a UserHolder filled with username, full name and an
 * absolute profile picture address. The user is looked up through UserAccessor by key, then the
 * profile through UserManager by username. The web resource URL provider supplies the base that
 * turns a relative picture path into an absolute one.
 */
package com.velnezo.confluence.azure.mapper;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.rest.model.UserHolder;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public class UserMapper {

    @ComponentImport
    @Inject
    private UserAccessor userAccessor;

    @ComponentImport
    @Inject
    private UserManager userManager;

    @ComponentImport
    @Inject
    private WebResourceUrlProvider webResourceUrlProvider;

    /**
     * Returns just the key; name and picture data are not carried back.
     */
    public String userToString(UserHolder user) {
        if(Objects.isNull(user)) {
            return null;
        }
        return user.getUserKey();
    }

    /**
     * A blank key gives null. An unknown key still gives a holder with only the key set.
     */
    public UserHolder stringToUser(String userKey) {
        if(StringUtils.isBlank(userKey)) {
            return null;
        }
        UserHolder result = new UserHolder();
        result.setUserKey(userKey);
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        if(confluenceUser != null) {
            result.setUserName(confluenceUser.getName());
            result.setUserFullName(confluenceUser.getFullName());
            UserProfile userProfile = userManager.getUserProfile(confluenceUser.getName());
            if(userProfile != null && userProfile.getProfilePictureUri() != null) {
                URI pictureURI = userProfile.getProfilePictureUri();
                // A relative picture URI is prefixed with the absolute base URL by plain string
                // concatenation, so its text is appended with no separator added.
                if(pictureURI.isAbsolute()) {
                    result.setLogoUrl(pictureURI.toString());
                } else {
                    result.setLogoUrl(this.webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE) + pictureURI);
                }
            }
        }
        return result;
    }
}
