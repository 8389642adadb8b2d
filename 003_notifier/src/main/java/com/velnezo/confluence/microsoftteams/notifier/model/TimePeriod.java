/*
 * Stores a count and a unit and turns them into a Joda Period. The JSON ignore list drops the
 * computed "period" property, so only interval and timeUnit are read or written. The unit defaults
 * to DAY.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;

@Getter
@Setter
@JsonAutoDetect
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true, value = "period")
public class TimePeriod {
    private static final int DAYS_IN_WEEK = 7;

    /**
     * The interval is not range-checked, so a negative value gives a negative period.
     */
    private int interval;
    private TimeUnit timeUnit = TimeUnit.DAY;

    /**
     * Builds a Period with a single field from interval and the unit. WEEK becomes days, so
     * interval 2 with WEEK gives Period.days(14), not a weeks period. A null unit, which the
     * setter or all-args constructor can set, throws IllegalArgumentException.
     */
    public Period getPeriod() {
        if (timeUnit == null) {
            throw new IllegalArgumentException("Time unit is not set");
        }

        switch (timeUnit) {
            case YEAR:
                return Period.years(interval);
            case MONTH:
                return Period.months(interval);
            case WEEK:
                // The multiplication is int arithmetic, done before the Period is created.
                return Period.days(interval * DAYS_IN_WEEK);
            case DAY:
                return Period.days(interval);
            case HOUR:
                return Period.hours(interval);
            case MINUTE:
                return Period.minutes(interval);
            default:
                // this code should be unreachable, unless new TimeUnit type is added
                throw new IllegalArgumentException("Unknown time unit: " + timeUnit);
        }
    }

    /**
     * Each unit pairs a Joda duration field type with a localization key. getPeriod switches on
     * the constant itself and does not use the stored field type.
     */
    @Getter
    @AllArgsConstructor
    public enum TimeUnit {
        YEAR(DurationFieldType.years(), "com.velnezo.confluence.microsoft.teams.year"),
        MONTH(DurationFieldType.months(), "com.velnezo.confluence.microsoft.teams.month"),
        WEEK(DurationFieldType.weeks(), "com.velnezo.confluence.microsoft.teams.week"),
        DAY(DurationFieldType.days(), "com.velnezo.confluence.microsoft.teams.day"),
        HOUR(DurationFieldType.hours(), "com.velnezo.confluence.microsoft.teams.hour"),
        MINUTE(DurationFieldType.minutes(), "com.velnezo.confluence.microsoft.teams.minute");


        private final DurationFieldType durationFieldType;
        private final String localizationKey;
    }
}
