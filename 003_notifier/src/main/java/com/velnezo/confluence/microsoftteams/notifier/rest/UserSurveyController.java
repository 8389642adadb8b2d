/*
 * Adapts AbstractUserSurveyController to Confluence and serves it under /survey. It supplies the
 * two hooks the base class needs: who the current user is, taken from the request thread, and
 * whether that user is an administrator. It also adds a /data endpoint that resolves a survey
 * location and returns the stored survey data for the current user.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.components.UserSurveyManager;
import com.velnezo.model.User;
import com.velnezo.rest.AbstractUserSurveyController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Path("/survey")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Component
@Slf4j
public class UserSurveyController extends AbstractUserSurveyController {

	private final PermissionManager permissionManager;
	
	@Autowired
	public UserSurveyController(UserSurveyManager surveyManager, Environment environment, @ComponentImport PermissionManager permissionManager) {
		super(surveyManager, environment);
		this.permissionManager = permissionManager;
	}
	
	@Override
	protected boolean isAdmin(User user) {
		return permissionManager.isConfluenceAdministrator((ConfluenceUser)user.getUser())
				|| permissionManager.isSystemAdministrator((ConfluenceUser)user.getUser());
	}	

	@Override
	protected User getCurrentUser() {
		// AuthenticatedUserThreadLocal gives the user bound to the current request. The method
		// assumes an authenticated request, because getKey is called on whatever comes back.
		ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
	}
	
	@GET
	@Path("/data")
	public Map<String, Object> getSurveyData(@QueryParam("location") String locationStr) {
		User user = getCurrentUser();
		// A blank or missing location means GLOBAL. Anything else is upper-cased before valueOf,
		// so "global" becomes GLOBAL, and a name with no matching constant throws
		// IllegalArgumentException.
		UserSurveyManager.SurveyLocation location = StringUtils.isBlank(locationStr) ? UserSurveyManager.SurveyLocation.GLOBAL : UserSurveyManager.SurveyLocation.valueOf(locationStr.toUpperCase());
		Map<String, Object> data = surveyManager.getSurveyData(user, UserSurveyManager.SURVEY_ID, location);
		// When the manager has no data, the result is replaced by an empty map so the response
		// body is {} and never null.
		return data == null ? Collections.emptyMap() : data;
	}
	
}
