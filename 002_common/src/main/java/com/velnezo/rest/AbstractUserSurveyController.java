package com.velnezo.rest;

import com.velnezo.component.UserSurveyManager;
import com.velnezo.model.User;

import org.springframework.core.env.Environment;

/**
 * Base of the survey REST resources; each product adds its jakarta.ws.rs endpoints and says who the
 * current user is.
 */
public abstract class AbstractUserSurveyController {

    protected final UserSurveyManager surveyManager;

    protected AbstractUserSurveyController(UserSurveyManager surveyManager, Environment environment) {
        this.surveyManager = surveyManager;
    }

    /**
     * Subclasses decide admin status; this base class calls neither method itself.
     */
    protected abstract boolean isAdmin(User user);

    protected abstract User getCurrentUser();
}
