package com.velnezo.ao.entity;

import com.velnezo.model.ScheduledPluginEntity;

/**
 * A scheduled configuration as its repository stores it: due at the slot its report time names.
 */
public interface ScheduledEntity extends ScheduledPluginEntity {

    /** The delivery slot, see {@link com.velnezo.util.DayTimeUtil#getReportTime}; null when not delivered on schedule. */
    String getReportTime();
}
