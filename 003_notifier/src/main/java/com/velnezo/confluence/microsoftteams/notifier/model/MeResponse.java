package com.velnezo.confluence.microsoftteams.notifier.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * The signed-in user for the pages: key, name, onboarding and the settings the pages read.
 */
@Data
public class MeResponse {
    private String userKey;
    private String username;
    /**
     * Onboarding and settings start non-null, so readers of a fresh response need no null check.
     */
    private UserOnboarding onboarding = new UserOnboarding();
    private Settings settings = new Settings();

    @Data
    public static class Settings {
        /**
         * LinkedHashMap keeps settings in the order they are put.
         */
        private Map<String, String> values = new LinkedHashMap<>();
    }
}
