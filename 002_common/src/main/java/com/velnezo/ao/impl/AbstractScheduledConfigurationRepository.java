package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.ScheduledPluginRepository;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.util.DayTimeUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Scheduled configurations kept as JSON in {@link ReportEntity} rows. A configuration is due at a
 * slot when it is enabled and its report time names that slot.
 */
public abstract class AbstractScheduledConfigurationRepository<T extends ScheduledEntity>
        extends AbstractCachedPluginRepository<T, ReportEntity> implements ScheduledPluginRepository<T> {

    protected AbstractScheduledConfigurationRepository(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        super(activeObjects, null, ReportEntity.class, transactionTemplate);
    }

    @Override
    public List<T> getByDateAndTime(int dayNumber, int hour, int minute) {
        // A weekday query also matches every-day configurations. For example, dayNumber 3 at 9:00
        // matches both the day-3 slot and the every-day slot at 9:00.
        return getDue(DayTimeUtil.getReportTime(String.valueOf(dayNumber), hour, minute),
                DayTimeUtil.getReportTime(DayTimeUtil.EVERY_DAY, hour, minute));
    }

    @Override
    public List<T> getByDateAndTime(Date date, int hour, int minute) {
        // The date is formatted with DayTimeUtil.DATE_FORMAT, the format the slot must have been
        // saved in.
        return getDue(DayTimeUtil.getReportTime(DayTimeUtil.DATE_FORMAT.format(date), hour, minute));
    }

    private List<T> getDue(String... reportTimes) {
        List<String> slots = List.of(reportTimes);
        // Filters in memory over every row of this type, so the cost grows with the number of
        // configurations.
        return getAll().stream()
                .filter(configuration -> configuration.isEnabled() && slots.contains(configuration.getReportTime()))
                .collect(Collectors.toList());
    }
}
