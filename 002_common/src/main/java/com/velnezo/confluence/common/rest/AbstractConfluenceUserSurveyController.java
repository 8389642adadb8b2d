/*
 * Adapts the generic survey REST controller to Confluence: the current user comes from the request
 * thread, and admin status comes from Confluence permissions. A GET endpoint returns survey data
 * for a location. The data endpoint resolves the user first, then the location, and then asks the
 * inherited survey manager.
 */
package com.velnezo.confluence.common.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.component.UserSurveyManager;
import com.velnezo.confluence.common.component.AbstractConfluenceUserSurveyManager;
import com.velnezo.model.User;
import com.velnezo.rest.AbstractUserSurveyController;

import java.util.Collections;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

@Slf4j
public abstract class AbstractConfluenceUserSurveyController extends AbstractUserSurveyController {

    private final PermissionManager permissionManager;

    public AbstractConfluenceUserSurveyController(UserSurveyManager surveyManager, Environment environment,
            @ComponentImport PermissionManager permissionManager) {
        super(surveyManager, environment);
        this.permissionManager = permissionManager;
    }

    @Override
    protected boolean isAdmin(User user) {
        // Either Confluence or system administrator rights are enough; the wrapped user object
        // must be a ConfluenceUser or the cast fails.
        return permissionManager.isConfluenceAdministrator((ConfluenceUser) user.getUser()) ||
                permissionManager.isSystemAdministrator((ConfluenceUser) user.getUser());
    }

    @Override
    protected User getCurrentUser() {
        // Expects an authenticated user bound to the current thread.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
    }

    @GET
    @Path("/data")
    public Map<String, Object> getSurveyData(@QueryParam("location") String locationStr) {
        User user = getCurrentUser();
        AbstractConfluenceUserSurveyManager.SurveyLocation location = StringUtils.isBlank(locationStr) ?
                AbstractConfluenceUserSurveyManager.SurveyLocation.GLOBAL : AbstractConfluenceUserSurveyManager.SurveyLocation.valueOf(locationStr.toUpperCase());
        Map<String, Object>  data = surveyManager.getSurveyData(user, AbstractConfluenceUserSurveyManager.SURVEY_ID, location);
        // Callers always get a map, never null.
        return data == null ? Collections.emptyMap() : data;
    }
}
