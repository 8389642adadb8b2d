package com.velnezo.component;

import com.velnezo.model.User;

import java.util.Map;

/**
 * Tells the page whether to show a user a survey, and with which data.
 */
public interface UserSurveyManager {

    Map<String, Object> getSurveyData(User user, String surveyId, Location location);

    /**
     * Where in the product the survey would be shown.
     */
    interface Location {
        /**
         * Sent to the page as the location value of the survey data.
         */
        String getKey();
    }
}
