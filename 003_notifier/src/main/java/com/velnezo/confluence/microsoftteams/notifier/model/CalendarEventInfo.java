package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Team Calendars event, read from the calendar's own event: what happened (source), to which
 * event of which calendar, when, and who did it.
 */
@Data
@NoArgsConstructor
public class CalendarEventInfo {
    private Source source;
    private ConfluenceUser trigger;
    private String name;
    private String description;
    private String typeName;
    private boolean allDay;
    /**
     * Start and end are plain long instants. timeZoneId is kept beside them for showing them in
     * the calendar's zone.
     */
    private long startTime;
    private long endTime;
    private Set<ConfluenceUser> invitees;
    private String calendarName;
    private String timeZoneId;
    private String spaceKey;
    private String spaceUrlPath;
}
