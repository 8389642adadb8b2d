// Confluence stand-in: a Team Calendars event as listeners read it by bean properties: the calendar event, the
// user who changed it and the calendar it is in.
package com.atlassian.confluence.extra.calendar3.events;

import com.atlassian.confluence.user.ConfluenceUser;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.joda.time.DateTime;

@Getter
@AllArgsConstructor
public abstract class SubCalendarEvent {
    private final Event event;
    private final ConfluenceUser trigger;
    private final SubCalendar subCalendar;

    @Getter
    @AllArgsConstructor
    public static class Event {
        private final String eventTypeName;
        private final String name;
        private final String description;
        private final boolean allDay;
        private final DateTime startTime;
        private final DateTime endTime;
        private final Set<Invitee> invitees;
    }

    @Getter
    @AllArgsConstructor
    public static class Invitee {
        private final ConfluenceUser user;
    }

    @Getter
    @AllArgsConstructor
    public static class SubCalendar {
        private final String name;
        private final String timeZoneId;
        private final String spaceKey;
    }
}
