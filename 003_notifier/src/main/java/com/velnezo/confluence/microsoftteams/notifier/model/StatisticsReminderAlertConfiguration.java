/*
 * Configures a statistics reminder alert stored under its own entity type. It sets the activity to
 * watch, a count threshold, whether the alert fires on that activity being done or not done, and
 * what happens to the alert after it fires. The listed inherited properties are left out of JSON
 * in both directions.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true, value = {"tag", "ignoredSources", "users", "ignoredUsers", "groups", "ignoredGroups"})
@EntityType(StatisticsReminderAlertConfiguration.TYPE)
public class StatisticsReminderAlertConfiguration extends AbstractStatisticReportConfiguration {
    public static final String TYPE = "statistics-reminder-alert";

    // Until set otherwise, the alert watches views with a threshold of 10, fires on NOT_DONE and
    // then disables.
    private Activity activity = Activity.VIEW;
    private int threshold = 10;
    private Condition condition = Condition.NOT_DONE;
    private ActionOnAlert actionOnAlert = ActionOnAlert.DISABLE;

    public String getType() {
        return TYPE;
    }

    public enum Activity {
        VIEW,
        EDIT,
        COMMENT,
        LIKE
    }

    public enum Condition {
        DONE,
        NOT_DONE
    }

    public enum ActionOnAlert {
        DISABLE,
        DELETE,
        REPEAT
    }

}
