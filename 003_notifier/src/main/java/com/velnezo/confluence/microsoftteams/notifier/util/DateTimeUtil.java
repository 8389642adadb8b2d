/*
 * Formats dates and time ranges as text in the site's default locale, using the default time zone
 * from TimeZoneManager. getDates chooses between four outputs: a single day or a day range for
 * all-day events, a time span within one day, and a full start-to-end span. It builds them from
 * getPrettyDate, a long localized date, and getPrettyTime, a short localized time. formatDate
 * gives a short date and returns an empty string on any failure.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DateTimeUtil {

    /**
     * Supplies the locale for every formatter in this class.
     */
    private final LocaleManager localeManager;
    /**
     * Supplies the zone used by formatDate and getDates.
     */
    private final TimeZoneManager timeZoneManager;

    @Autowired
    public DateTimeUtil(@ComponentImport LocaleManager localeManager,
                        @ComponentImport TimeZoneManager timeZoneManager) {
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
    }

    public DateTimeFormatter getDateTimeFormatter() {
        return getDateTimeFormatter(FormatStyle.LONG);
    }

    /**
     * The formatter is date-only; times are printed by {@link #getPrettyTime}.
     */
    public DateTimeFormatter getDateTimeFormatter(FormatStyle formatStyle) {
        return DateTimeFormatter
                .ofLocalizedDate(formatStyle)
                .withLocale(localeManager.getSiteDefaultLocale());
    }

    public String formatDate(Date date) {
        try {
            ZoneId zone = timeZoneManager.getDefaultTimeZone().toZoneId();
            // Converts to the site zone first, so the printed day is the calendar day in that
            // zone.
            LocalDate localDate = LocalDate.from(date.toInstant().atZone(zone));
            return getDateTimeFormatter(FormatStyle.SHORT).format(localDate);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any error, such as a null date, is logged and gives an empty string instead of an
            // exception.
            return "";
        }
    }

    public String getPrettyDate(long placeStart, ZoneId zone) {
        return getDateTimeFormatter().format(Instant.ofEpochMilli(placeStart).atZone(zone));
    }

    public String getPrettyTime(long time, ZoneId zone) {
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(localeManager.getSiteDefaultLocale())
                .format(Instant.ofEpochMilli(time).atZone(zone));
    }

    public String getDates(long start, long end, boolean isAllDay) {
        ZoneId zone = timeZoneManager.getDefaultTimeZone().toZoneId();
        // calendar days of start and end are taken in UTC
        LocalDate startDate = LocalDate.from(Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC));
        LocalDate endDate = LocalDate.from(Instant.ofEpochMilli(end).atZone(ZoneOffset.UTC));
        DateTimeFormatter formatter = getDateTimeFormatter();
        if (isAllDay) {
            // The end of an all-day event is exclusive. An end at the start of day D+1 means the
            // last day is D, so a one-day event starting on D takes the single-date branch.
            LocalDate realEnd = endDate.minusDays(1);
            if (startDate.isEqual(realEnd)) {
                // Takes the UTC start day at midnight in the site zone and multiplies seconds by
                // 1000 to get epoch millis. Formatting in the same zone then prints that day.
                return formatter.format(Instant.ofEpochMilli(startDate.atStartOfDay(zone).toEpochSecond() * 1000)
                        .atZone(zone));
            } else {
                return "from " + getPrettyDate(startDate.atStartOfDay(zone).toEpochSecond() * 1000, zone) + " to " +
                        getPrettyDate(realEnd.atStartOfDay(zone).toEpochSecond() * 1000, zone);
            }
        }
        // if event placed in same day
        if (startDate.isEqual(endDate)) {
            return "in " + getPrettyDate(start, zone) + " from " + getPrettyTime(start, zone) +
                    " to " + getPrettyTime(end, zone);
        }
        // Reached when the event is not all-day and its start and end fall on different UTC days.
        // The same-day test above compares UTC days, while the dates and times here are printed in
        // the site zone.
        return "from " + getPrettyDate(start, zone) + " at " + getPrettyTime(start, zone) +
                " to " + getPrettyDate(end, zone) + " at " + getPrettyTime(end, zone);
    }
}
