/*
 * Picks calendar events out of every published event by comparing the runtime class name with
 * three fixed names for created, updated and removed calendar events. Each recognised event is
 * forwarded to the notifier as a CalendarEventInfo. The calendar classes are never referenced as
 * types; their data is read by property name through Commons BeanUtils. Any failure while reading
 * aborts the whole event so nothing is sent, while a failure on one invitee only drops that
 * invitee.
 */
package com.velnezo.confluence.microsoftteams.notifier.listeners;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.api.EventNotifier;
import com.velnezo.confluence.microsoftteams.notifier.model.CalendarEventInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceCalendarEventListener extends AutoSubscribingEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfluenceCalendarEventListener.class);
    private static final String CONFLUENCE_CALENDAR_EVENT_CREATED = "com.atlassian.confluence.extra.calendar3.events.SubCalendarEventCreated";
    private static final String CONFLUENCE_CALENDAR_EVENT_UPDATED = "com.atlassian.confluence.extra.calendar3.events.SubCalendarEventUpdated";
    private static final String CONFLUENCE_CALENDAR_EVENT_REMOVED = "com.atlassian.confluence.extra.calendar3.events.SubCalendarEventRemoved";
    /**
     * Matched by exact class name, so subclasses of these events do not qualify.
     */
    private static final List<String> CONFLUENCE_CALENDAR_EVENT_CLASSES = Collections.unmodifiableList(Arrays.asList(
        CONFLUENCE_CALENDAR_EVENT_CREATED,
        CONFLUENCE_CALENDAR_EVENT_UPDATED,
        CONFLUENCE_CALENDAR_EVENT_REMOVED
    ));

    private final EventNotifier eventNotifier;

    @Inject
    public ConfluenceCalendarEventListener(
        @ComponentImport EventPublisher eventPublisher,
        EventNotifier eventNotifier
    ) {
        super(eventPublisher);
        this.eventNotifier = eventNotifier;
    }

    @EventListener
    public void calendarEvent(Object event) {
        if (isConfluenceCalendarEvent(event)) {
            Optional<CalendarEventInfo> eventInfo = getEventInfo(event);
            // An empty Optional, which comes from a read failure, ends handling without notifying.
            eventInfo.ifPresent(eventNotifier::notifyCalendarEvent);
        }
    }

    /**
     * Static, so it can be called without an instance. The protected instance method below only
     * delegates to it, which gives subclasses a point to override the filter.
     */
    public static boolean isConfluenceCalendarEventStatic(Object event) {
        return CONFLUENCE_CALENDAR_EVENT_CLASSES.contains(event.getClass().getName());
    }

    protected boolean isConfluenceCalendarEvent(Object event) {
        return isConfluenceCalendarEventStatic(event);
    }

    // Reads the calendar event's properties by name through BeanUtils;
    // any failure yields an empty result.
    private Optional<CalendarEventInfo> getEventInfo(Object event) {
        try {
            PropertyUtilsBean propertyUtils = BeanUtilsBean.getInstance().getPropertyUtils();

            // The outer event holds the trigger user and the subCalendar, while the calendar
            // entry's own fields sit on its nested "event" property.
            Object innerEvent = propertyUtils.getProperty(event, "event");
            ConfluenceUser trigger = (ConfluenceUser) propertyUtils.getProperty(event, "trigger");
            String typeName = (String) propertyUtils.getProperty(innerEvent, "eventTypeName");
            String description = (String) propertyUtils.getProperty(innerEvent, "description");
            String name = (String) propertyUtils.getProperty(innerEvent, "name");
            // Casting to the primitive unboxes the value, so a null allDay throws and the outer
            // catch returns empty.
            boolean allDay = (boolean) propertyUtils.getProperty(innerEvent, "allDay");
            // Start and end are objects whose "millis" property is read as a Long. A null or
            // missing value there also ends in the catch.
            long startTime = ((Long) propertyUtils.getProperty(propertyUtils.getProperty(innerEvent, "startTime"), "millis"));
            long endTime = ((Long) propertyUtils.getProperty(propertyUtils.getProperty(innerEvent, "endTime"), "millis"));
            // A null invitees property becomes an empty set, and each invitee is mapped to its
            // "user" property. An invitee whose lookup throws is logged at debug level and left
            // out instead of failing the event. The raw Set cast takes those user values as
            // ConfluenceUser.
            Set<ConfluenceUser> invitees = (Set) ((Set<?>)ObjectUtils.defaultIfNull(propertyUtils.getProperty(innerEvent, "invitees"), Collections.emptySet()))
                .stream()
                .flatMap(invitee -> {
                    try {
                        return Stream.of(propertyUtils.getProperty(invitee, "user"));
                    } catch (Exception e) {
                        LOGGER.debug("Error parsing event", e);
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toSet());

            Object subCalendar = propertyUtils.getProperty(event, "subCalendar");
            String calendarName = (String) propertyUtils.getProperty(subCalendar, "name");
            String timeZoneId = (String) propertyUtils.getProperty(subCalendar, "timeZoneId");
            String spaceKey = (String) propertyUtils.getProperty(subCalendar, "spaceKey");

            CalendarEventInfo eventInfo = new CalendarEventInfo();
            eventInfo.setAllDay(allDay);
            eventInfo.setCalendarName(calendarName);
            eventInfo.setDescription(description);
            eventInfo.setEndTime(endTime);
            eventInfo.setInvitees(invitees);
            eventInfo.setName(name);
            eventInfo.setSpaceKey(spaceKey);
            eventInfo.setTrigger(trigger);
            eventInfo.setTypeName(typeName);
            eventInfo.setStartTime(startTime);
            eventInfo.setTimeZoneId(timeZoneId);

            // With the default filter, exactly one branch matches, because the name was already
            // checked against the same three constants. The removed event maps to
            // CALENDAR_EVENT_DELETED.
            if (CONFLUENCE_CALENDAR_EVENT_CREATED.equals(event.getClass().getName())) {
                eventInfo.setSource(Source.CALENDAR_EVENT_CREATED);
            } else if (CONFLUENCE_CALENDAR_EVENT_UPDATED.equals(event.getClass().getName())) {
                eventInfo.setSource(Source.CALENDAR_EVENT_UPDATED);
            } else if (CONFLUENCE_CALENDAR_EVENT_REMOVED.equals(event.getClass().getName())) {
                eventInfo.setSource(Source.CALENDAR_EVENT_DELETED);
            }

            return Optional.of(eventInfo);
        }
        catch (Exception error) {
            // Logged only at debug level, so dropped calendar events leave no trace unless debug
            // logging is enabled.
            LOGGER.debug("Error parsing event", error);
            return Optional.empty();
        }
    }

}
