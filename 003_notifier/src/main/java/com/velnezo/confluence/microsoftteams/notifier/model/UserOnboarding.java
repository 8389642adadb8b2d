package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A user's onboarding: whether it is done, and its steps.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserOnboarding {
    private boolean completed;
    /**
     * Starts empty, so an onboarding stored without items still reads as a list.
     */
    private List<UserOnboardingItem> items = new ArrayList<>();
}
