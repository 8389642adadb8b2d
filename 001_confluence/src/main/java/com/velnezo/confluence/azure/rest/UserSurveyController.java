/*
 * Exposes GET /survey/data, which resolves the calling Confluence user and a survey location and
 * asks UserSurveyManager for the data of its fixed survey ID. The user comes from the request
 * thread's authenticated user. The admin check combines two Confluence permission tests, and both
 * are overrides of the base controller.
 */
package com.velnezo.confluence.azure.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.azure.component.UserSurveyManager;
import com.velnezo.model.User;
import com.velnezo.rest.AbstractUserSurveyController;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * REST endpoint related with user surveys.
 */
@Slf4j
@Consumes("application/json")
@Produces("application/json")
@Path("/survey")
@Component
public class UserSurveyController extends AbstractUserSurveyController {

    private final PermissionManager permissionManager;

    @Autowired
    public UserSurveyController(
            UserSurveyManager surveyManager,
            Environment environment,
            @ComponentImport PermissionManager permissionManager) {
        super(surveyManager, environment);
        this.permissionManager = permissionManager;
    }

    @Override
    protected boolean isAdmin(User user) {
        // Either Confluence administrator or system administrator rights count as admin.
        return permissionManager.isConfluenceAdministrator((ConfluenceUser) user.getUser())
                || permissionManager.isSystemAdministrator((ConfluenceUser) user.getUser());
    }

    @Override
    protected User getCurrentUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // Expects a logged-in user. The wrapper gets the user key as a string and the username,
        // not the full name that AzureRecordValidator uses.
        return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
    }

    @GET
    @Path("/data")
    public Map<String, Object> getSurveyData(@QueryParam("location") String locationStr) {
        User user = getCurrentUser();
        // A blank location means GLOBAL. Any other value is upper-cased and must match a constant
        // name, so content becomes CONTENT, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        UserSurveyManager.SurveyLocation location = StringUtils.isBlank(locationStr)
                ? UserSurveyManager.SurveyLocation.GLOBAL
                : UserSurveyManager.SurveyLocation.valueOf(locationStr.toUpperCase());
        Map<String, Object> data = surveyManager.getSurveyData(user, UserSurveyManager.SURVEY_ID, location);
        // A null result from the manager is sent as an empty JSON object.
        return data == null ? Collections.emptyMap() : data;
    }

}
