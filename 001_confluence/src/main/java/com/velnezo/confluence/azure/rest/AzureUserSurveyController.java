/*
 * Publishes the shared user survey endpoints under /survey for this add-on. All request handling
 * lives in AbstractConfluenceUserSurveyController; this class only supplies the survey manager,
 * the Spring environment and Confluence's permission manager.
 */
package com.velnezo.confluence.azure.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.component.UserSurveyManager;
import com.velnezo.confluence.common.rest.AbstractConfluenceUserSurveyController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Path("/survey")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Slf4j
@Component
public class AzureUserSurveyController extends AbstractConfluenceUserSurveyController {

    @Autowired
    public AzureUserSurveyController(final UserSurveyManager surveyManager,
                                     final Environment environment,
                                     final @ComponentImport PermissionManager permissionManager) {
        // PermissionManager is obtained from the host application through @ComponentImport, and
        // all three collaborators go unchanged to the base class.
        super(surveyManager, environment, permissionManager);
    }

}
