/*
 * Persisted form of a user's settings, with its key mapped to the JSON property "key". The
 * constructor builds it from a UserSetting.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.model.AbstractPluginEntity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSettings extends AbstractPluginEntity implements PluginEntity {

    @JsonProperty(value = "key")
    private String key;
    private String tag;
    private UserOnboarding onboarding = new UserOnboarding();

    public UserSettings(UserSetting userSetting) {
        // The user key fills both key and tag. The onboarding object is assigned by reference, so
        // both settings objects share it.
        this.key = userSetting.getUserKey();
        this.tag = userSetting.getUserKey();
        setOnboarding(userSetting.getOnboarding());

    }
}
