package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One onboarding step: done or not, its text (HTML) and its id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserOnboardingItem {
    private boolean completed;
    /**
     * The text is HTML markup, not plain text. The id names the step.
     */
    private String text;
    private String id;
}
