// Confluence stand-in: the Team Calendars event published when a calendar event is removed.
package com.atlassian.confluence.extra.calendar3.events;

import com.atlassian.confluence.user.ConfluenceUser;

public class SubCalendarEventRemoved extends SubCalendarEvent {
    public SubCalendarEventRemoved(Event event, ConfluenceUser trigger, SubCalendar subCalendar) {
        super(event, trigger, subCalendar);
    }
}
