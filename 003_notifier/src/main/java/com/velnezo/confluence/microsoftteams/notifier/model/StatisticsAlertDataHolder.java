package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.report.PayloadDataHolder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The contents an alert is raised for, with their activity counts.
 */
@Getter
@ToString
@AllArgsConstructor
public class StatisticsAlertDataHolder implements PayloadDataHolder {
    private final List<AlertData> data;

    @Override
    public boolean isEmpty() {
        // The list must not be null, because this check does not guard against it.
        return data.isEmpty();
    }

    @Getter
    @ToString
    @AllArgsConstructor
    public static class AlertData {
        private final StatisticsSourceEntity sourceEntity;
        /**
         * The activity count the alert was raised with.
         */
        private final int count;
    }
}
