/*
 * Configures a scheduled task reminder report, stored and counted under the "task-reminder-report"
 * type. It filters tasks by expiration category, status and users. It also exposes the inherited
 * sources to JSON as a flat list of space keys, and setting that list rebuilds the sources.
 * Reading the report time switches the delivery to on-schedule as a side effect.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.plugins.tasklist.TaskStatus;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.User;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@EntityType(TaskReminderReportConfiguration.TYPE)
@StatisticsEntity(TaskReminderReportConfiguration.TYPE)
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true, value = {"tag", "url", "urlId"})
public class TaskReminderReportConfiguration extends AbstractConfluenceScheduledReportConfiguration<SourceEntity> {
    public static final String TYPE = "task-reminder-report";

    private int days;
    // One of the two fields in this class tagged for statistics, alongside taskStatus.
    @StatisticsField
    private List<Expiration> expirations = new ArrayList<>();

    private int taskCount;
    private List<User> creatorsUsers = new ArrayList<>();
    private List<User> assigneesUsers = new ArrayList<>();
    private List<User> completeUsers = new ArrayList<>();

    @StatisticsField
    private TaskStatus taskStatus;

    public String getType() {
        return TYPE;
    }

    // Each call changes the delivery object's schedule flag before the superclass computes the
    // time; with no delivery the flag is skipped. JsonIgnore keeps this getter out of JSON.
    @Override
    @JsonIgnore
    public String getReportTime() {
        // Task reminders are always delivered on schedule
        if (getDelivery() != null) {
            getDelivery().setDeliverOnSchedule(true);
        }
        return super.getReportTime();
    }

    // Null or empty sources give a new empty list. Otherwise the result holds one space key per
    // source, in order, with duplicates kept.
    public List<String> getSourceKeys() {
        if (CollectionUtils.isEmpty(sources)) {
            return new ArrayList<>();
        }
        return sources.stream().map(SourceEntity::getSpaceKey).collect(Collectors.toList());
    }

    // Replaces the sources wholesale, and null or empty input clears them. Each key becomes a new
    // SourceEntity through its single-string constructor.
    public void setSourceKeys(List<String> sourceKeys) {
        if (CollectionUtils.isEmpty(sourceKeys)) {
            sources = new ArrayList<>();
        } else {
            sources = sourceKeys.stream().map(SourceEntity::new).collect(Collectors.toList());
        }
    }

    public enum Expiration {
        EXPIRED,
        EXPIRING_WITHIN,
        EXPIRING_AFTER,
        WITHOUT_DUE_DATE,
        ;
    }
}
