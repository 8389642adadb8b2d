/*
 * Handles scheduled report configurations. It finds the ones due at a given moment, requires a
 * delivery and a name on validation, and notifies registered callbacks. A callback added through
 * addCallBack is first told the current stored count. After that it receives onSave with each
 * result of save. Due configurations are collected from two repository queries, one by weekday and
 * one by calendar date. Duplicates are merged, and the list then goes through the subclass's
 * enhancement step.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.UserAccessor;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.ScheduledPluginRepository;
import com.velnezo.component.ValidationHelper;
import com.velnezo.model.ScheduledPluginEntity;
import com.velnezo.service.CallBackReportService;
import com.velnezo.service.OperationListener;
import com.velnezo.service.ReportService;
import com.velnezo.util.DayTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@SuppressWarnings("Duplicates")
public abstract class AbstractReportConfigurationService<T extends ScheduledPluginEntity>
        extends AbstractConfluenceConfigurationService<T> implements CallBackReportService, ReportService<T> {

    /**
     * addCallBack appends to this plain ArrayList, and onSave reads it through a parallel stream.
     */
    protected final List<OperationCallback> callbacks = new ArrayList<>();

    public AbstractReportConfigurationService(PluginRepository<T> repository,
                                              List<OperationListener> operationListeners,
                                              ValidationHelper validationHelper, UserAccessor userAccessor) {
        super(repository, operationListeners, validationHelper, userAccessor);
    }

    @Override
    public List<T> getConfigurationsForDate(Date date, boolean skipDateValidation) {
        // The Calendar uses the default time zone, so the weekday, hour and minute match
        // server-local time. The minute goes through DayTimeUtil.adjustMinute before it is used in
        // the queries.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = DayTimeUtil.adjustMinute(calendar.get(Calendar.MINUTE));
        DayTimeUtil.Day day = DayTimeUtil.getDay(calendarDay);
        log.debug("{} day, {} hour, {} minute", day, hour, minute);
        // The LinkedHashSet keeps the order in which entries were first seen. A configuration
        // returned by both queries is listed once if the entity's equals treats the two results as
        // equal.
        Set<T> configurations = new LinkedHashSet<>();
        if (skipDateValidation) {
            // Skipping date validation ignores the time entirely and takes every stored
            // configuration, fetched with the permission flag false.
            configurations.addAll(getAll(false));
        } else {
            // The cast requires the repository to be a ScheduledPluginRepository; any other
            // repository fails with ClassCastException.
            ScheduledPluginRepository scheduledPluginRepository = (ScheduledPluginRepository) pluginRepository;
            // The first query matches configurations scheduled by weekday number. The second
            // matches those scheduled for this calendar date. Both use the same hour and adjusted
            // minute.
            configurations.addAll(scheduledPluginRepository.getByDateAndTime(day.getNumber(), hour, minute));
            configurations.addAll(scheduledPluginRepository.getByDateAndTime(date, hour, minute));
        }
        log.debug("Count of report configurations: {}", configurations.size());
        // The skip flag is passed on as the enhancement flag, though subclasses may override how
        // it is used.
        return enhanceConfigurations(new ArrayList<>(configurations), skipDateValidation);
    }

    @Override
    public T save(T entity, boolean checkPermissions) {
        T result = super.save(entity, checkPermissions);
        // Callbacks run only after super.save returns, and they receive the saved result rather
        // than the argument.
        onSave(result);
        return result;
    }

    @Override
    public void validate(T configuration) {
        super.validate(configuration);
        Objects.requireNonNull(configuration.getDelivery(), "Delivery is null");
        Objects.requireNonNull(configuration.getName(), "Configuration name is null");
    }

    protected void onSave(T configuration) {
        try {
            // The parallel stream runs callbacks concurrently and in no fixed order. If one
            // throws, the exception is logged, and it is not defined which other callbacks have
            // already run.
            callbacks.parallelStream().forEach(callback -> callback.onSave(configuration));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void addCallBack(OperationCallback callback) {
        try {
            // The count is reported before the callback is registered. If the count fails, it is
            // logged and registration still happens.
            callback.onCount(pluginRepository.count());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        callbacks.add(callback);
    }
}
