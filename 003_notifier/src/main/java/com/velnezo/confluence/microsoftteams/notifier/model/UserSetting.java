/*
 * Maps one user's key and onboarding state to and from JSON. Onboarding starts as a new
 * UserOnboarding rather than null.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
public class UserSetting {
    private String userKey;
    private UserOnboarding onboarding = new UserOnboarding();
}
