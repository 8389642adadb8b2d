package com.velnezo.ao;

import java.util.Date;
import java.util.List;

/**
 * Store of scheduled configurations that finds the enabled ones due at a slot.
 */
public interface ScheduledPluginRepository<T> extends PluginRepository<T> {

    /** Due on this day of the week (1 Monday to 7 Sunday) or every day, at hour:minute. */
    List<T> getByDateAndTime(int dayNumber, int hour, int minute);

    /** Due on this date at hour:minute. */
    List<T> getByDateAndTime(Date date, int hour, int minute);
}
