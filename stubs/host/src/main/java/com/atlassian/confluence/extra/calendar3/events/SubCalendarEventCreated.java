// Confluence stand-in: the Team Calendars event published when a calendar event is created.
package com.atlassian.confluence.extra.calendar3.events;

import com.atlassian.confluence.user.ConfluenceUser;

public class SubCalendarEventCreated extends SubCalendarEvent {
    public SubCalendarEventCreated(Event event, ConfluenceUser trigger, SubCalendar subCalendar) {
        super(event, trigger, subCalendar);
    }
}
