// Confluence stand-in: the Team Calendars event published when a calendar event is updated.
package com.atlassian.confluence.extra.calendar3.events;

import com.atlassian.confluence.user.ConfluenceUser;

public class SubCalendarEventUpdated extends SubCalendarEvent {
    public SubCalendarEventUpdated(Event event, ConfluenceUser trigger, SubCalendar subCalendar) {
        super(event, trigger, subCalendar);
    }
}
