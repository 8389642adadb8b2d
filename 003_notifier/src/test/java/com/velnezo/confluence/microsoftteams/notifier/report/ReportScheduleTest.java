package com.velnezo.confluence.microsoftteams.notifier.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.velnezo.ao.entity.ReportEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsSourceEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.TimePeriod;
import com.velnezo.confluence.microsoftteams.notifier.repository.ContentStatisticReportConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.services.ContentStatisticReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.model.AbstractScheduledReportConfiguration.DeliveryFrequency;
import com.velnezo.model.Delivery;
import com.velnezo.report.ScheduledReportJobRunner;
import com.velnezo.service.CallBackReportService;
import com.velnezo.util.ConnectorUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

/**
 * Runs the real configuration service and repository over a mocked ActiveObjects; the rows list
 * stands in for the stored table.
 */
class ReportScheduleTest {
    private final ActiveObjects activeObjects = mock(ActiveObjects.class);
    private final List<ReportEntity> rows = new ArrayList<>();
    private final ContentStatisticReportConfigurationService service;

    ReportScheduleTest() {
        TransactionTemplate transactionTemplate = mock(TransactionTemplate.class);
        // Runs each transaction callback inline, so repository code executes directly in the test
        // without a real transaction.
        when(transactionTemplate.execute(any())).thenAnswer(i -> ((TransactionCallback<?>) i.getArgument(0)).doInTransaction());
        // Every find returns all rows whatever the query says, so any filtering checked below is
        // done by the service, not by the query.
        when(activeObjects.find(eq(ReportEntity.class), any(Query.class))).thenAnswer(i -> rows.toArray(new ReportEntity[0]));
        service = new ContentStatisticReportConfigurationService(
                new ContentStatisticReportConfigurationRepository(activeObjects, transactionTemplate), List.of(),
                mock(GeneralConfluenceValidationHelper.class), mock(UserAccessor.class), mock(PageManager.class), mock(SpaceManager.class));
    }

    @Test
    void findsTheEnabledConfigurationsDueAtTheSlot() throws Exception {
        // Day 1 is used as Monday and day 2 as Tuesday, matching the slot date below.
        addRow("weekly on Monday", delivery(null, DeliveryFrequency.WEEKLY, 1, 10, 20), true);
        addRow("daily", delivery(null, DeliveryFrequency.DAILY, 0, 10, 15), true);
        addRow("on the date", delivery("2025-03-10", null, 0, 10, 15), true);
        addRow("disabled", delivery(null, DeliveryFrequency.DAILY, 0, 10, 15), false);
        addRow("on Tuesday", delivery(null, DeliveryFrequency.WEEKLY, 2, 10, 15), true);
        addRow("other time", delivery("2025-03-10", null, 0, 10, 30), true);

        // 2025-03-10 is a Monday; 10:29 falls in the 10:15 slot.
        List<String> due = service.getConfigurationsForDate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-03-10 10:29"), false)
                .stream().map(ContentStatisticReportConfiguration::getName).collect(Collectors.toList());

        // The expected order is insertion order; the disabled row, the Tuesday row and the 10:30
        // row must all be dropped.
        assertEquals(List.of("weekly on Monday", "daily", "on the date"), due);
    }

    @Test
    void reschedulesAnHourlyReportToItsNextHour() {
        ContentStatisticsReportExecutor executor = new ContentStatisticsReportExecutor(service, null, null, null);
        // The created entity is a mock, so saving the rescheduled configuration gets a non-null
        // row back.
        when(activeObjects.create(eq(ReportEntity.class), any(java.util.Map.class))).thenReturn(mock(ReportEntity.class));
        java.time.LocalDateTime next = java.time.LocalDateTime.now().plusHours(1);
        // The start hour is one hour before the expected next run, wrapping at midnight: if next
        // is at 00:xx, (0 + 23) % 24 = 23.
        ContentStatisticReportConfiguration hourly = configuration("hourly", delivery(LocalDate.now().toString(), null, 0, (next.getHour() + 23) % 24, 0));
        hourly.getSources().add(source("DEV", null, null));
        hourly.setTimePeriod(new TimePeriod(1, TimePeriod.TimeUnit.HOUR));
        executor.reScheduleConfigurations(List.of(hourly));
        // Only the date and hour are compared; the minute of the next run is not checked.
        assertEquals(next.toLocalDate() + " " + next.getHour(), hourly.getDelivery().getDate() + " " + hourly.getDelivery().getHour());
    }

    @Test
    void schedulesTheJobOnceAConfigurationExists() throws Exception {
        SchedulerService schedulerService = mock(SchedulerService.class);
        CallBackReportService reports = mock(CallBackReportService.class);
        Environment environment = mock(Environment.class);
        // The stub matches only this exact key and default and returns a fifteen-minute cron.
        when(environment.getProperty("velnezo.report.cron", "0 0/15 * ? * * *")).thenReturn("0 0/15 * ? * * *");
        ScheduledReportManager manager = new ScheduledReportManager(schedulerService, new ScheduledReportJobRunner(List.of()), List.of(reports), environment);

        manager.onStart();
        // With zero configurations the runner is registered but no job is scheduled.
        manager.onCount(0);
        verify(schedulerService).registerJobRunner(eq(ScheduledReportManager.JOB_RUNNER_KEY), any());
        verify(schedulerService, never()).scheduleJob(any(), any());

        manager.onSave(null);
        manager.onCount(3);
        // Exactly one scheduling call, made only after a save and a non-zero count.
        verify(schedulerService, times(1)).scheduleJob(eq(ScheduledReportManager.JOB_ID), any(JobConfig.class));
    }

    private void addRow(String name, Delivery delivery, boolean enabled) throws Exception {
        ContentStatisticReportConfiguration configuration = configuration(name, delivery);
        configuration.setEnabled(enabled);
        ReportEntity row = mock(ReportEntity.class);
        // Row IDs start at 1 and follow insertion order.
        when(row.getID()).thenReturn(rows.size() + 1);
        // Each row holds its configuration as JSON text built with the shared object mapper.
        when(row.getContent()).thenReturn(ConnectorUtil.createObjectMapper().writeValueAsString(configuration));
        rows.add(row);
    }

    static ContentStatisticReportConfiguration configuration(String name, Delivery delivery) {
        ContentStatisticReportConfiguration configuration = new ContentStatisticReportConfiguration();
        configuration.setName(name);
        configuration.setDelivery(delivery);
        return configuration;
    }

    static StatisticsSourceEntity source(String spaceKey, StatisticsData.ContentType type, Long id) {
        StatisticsSourceEntity source = new StatisticsSourceEntity();
        source.setSpaceKey(spaceKey);
        source.setContentType(type);
        source.setContentId(id);
        return source;
    }

    /**
     * A null date means a recurring delivery driven by frequency and day; a set date means a
     * delivery on that date only.
     */
    static Delivery delivery(String date, DeliveryFrequency frequency, int day, int hour, int minute) {
        Delivery delivery = new Delivery();
        delivery.setDate(date);
        delivery.setFrequency(frequency);
        delivery.setDay(day);
        delivery.setHour(hour);
        delivery.setMinute(minute);
        // Every delivery is on schedule, so rows differ only in date, frequency, day, hour and
        // minute.
        delivery.setDeliverOnSchedule(true);
        return delivery;
    }
}
