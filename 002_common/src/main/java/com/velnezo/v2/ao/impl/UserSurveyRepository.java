package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.impl.AbstractPluginSettingRepository;
import com.velnezo.model.AbstractPluginEntity;

import jakarta.inject.Inject;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Which surveys each user has been shown: one row per user and survey (key user, tag survey).
 */
@Component
public class UserSurveyRepository extends AbstractPluginSettingRepository<UserSurveyRepository.UserSurvey> {

    @Inject
    public UserSurveyRepository(@ComponentImport ActiveObjects activeObjects,
                                @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }

    /**
     * Records that the user is shown the survey; true only the first time.
     */
    public synchronized boolean markShown(String userKey, String surveyId) {
        // userKey must not be null. The check and the save below run under this instance's lock,
        // so concurrent calls for one user and survey add a single row.
        if (getByTag(surveyId).stream().anyMatch(s -> userKey.equals(s.getUserKey()))) {
            return false;
        }
        save(new UserSurvey(userKey, surveyId, new Date()));
        return true;
    }

    /**
     * key and tag are left out of the JSON because they repeat userKey and surveyId. getKey and
     * getTag derive them from those fields.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode(callSuper = true)
    @EntityType("USER_SURVEY")
    @JsonIgnoreProperties(value = {"key", "tag"}, ignoreUnknown = true)
    public static class UserSurvey extends AbstractPluginEntity {
        private String userKey;
        private String surveyId;
        private Date shownDate;

        @Override
        public String getKey() {
            return userKey;
        }

        @Override
        public String getTag() {
            return surveyId;
        }
    }
}
