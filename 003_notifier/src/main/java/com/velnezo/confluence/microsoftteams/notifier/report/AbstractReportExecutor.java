/*
 * Runs due reports: loads the configurations for the current time, builds payload data for each
 * through the subclass hook, turns that data into a payload with the report creator and posts it
 * to the resolved destination URL. Errors thrown while building or sending for one configuration
 * are logged and collected for postExecute. When isReschedule is true, every loaded configuration
 * then has its delivery date cleared and is saved again.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.component.SendPayloadTask;
import com.velnezo.confluence.microsoftteams.notifier.services.AbstractReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.model.DestinationHolder;
import com.velnezo.report.PayloadDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractReportExecutor<T extends ScheduledEntity & DestinationHolder, C extends PayloadDataHolder>
        implements ConfluenceScheduledReportExecutor<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractReportExecutor.class);

    protected final AbstractReportConfigurationService<T> configurationService;
    protected final UrlConfigurationServiceImpl urlConfigurationService;
    protected final ReportCreator<T, C> reportCreator;
    /**
     * Subclasses set this flag; while it stays false, postExecute does nothing.
     */
    protected boolean isReschedule = false;

    protected AbstractReportExecutor(AbstractReportConfigurationService<T> configurationService, UrlConfigurationServiceImpl urlConfigurationService, ReportCreator<T, C> reportCreator) {
        this.configurationService = configurationService;
        this.urlConfigurationService = urlConfigurationService;
        this.reportCreator = reportCreator;
    }

    @Override
    public void executeReports() {
        // The same flag is passed to both the lookup and getPayloadData, so both apply the same
        // date rule.
        boolean skipDateValidation = false;
        // A single Date is shared so that the lookup and the payload building use the same moment.
        Date date = new Date();
        List<T> configurations = configurationService.getConfigurationsForDate(date, skipDateValidation);
        Map<T, C> dataPerConfiguration = getPayloadData(configurations, date, skipDateValidation);

        List<T> errorConfigurations = new ArrayList<>();
        dataPerConfiguration.forEach((configuration, data) -> {
            try {
                // Null data still goes on to payload creation; only a non-null holder that reports
                // empty is skipped.
                if (data == null || !data.isEmpty()) {
                    createPayloadAndSend(configuration, data);
                }
            } catch (Exception e) {
                // Catching here lets the remaining map entries still be processed after one
                // configuration fails.
                log.error(e.getMessage(), e);
                errorConfigurations.add(configuration);
            }
        });

        // The full configuration list is passed on, so rescheduling covers skipped and failed
        // configurations as well as sent ones.
        postExecute(dataPerConfiguration, configurations, errorConfigurations);
    }

    protected void postExecute(Map<T, C> dataPerConfiguration, List<T> configurations, List<T> errorConfigurations) {
        if (isReschedule) {
            reScheduleConfigurations(configurations);
        }
    }

    protected void reScheduleConfigurations(List<T> configurations) {
        configurations.forEach(configuration -> {
            log.debug("Re-schedule report, {}", configuration);
            configuration.getDelivery().setDate(null);
            configurationService.save(configuration, false);
        });
    }

    public Map<T, C> getPayloadData(List<T> configurations, Date date, boolean skipDateValidation) {
        // A null list triggers a fresh lookup, so callers outside executeReports can pass null.
        configurations = configurations == null ?
                configurationService.getConfigurationsForDate(date, skipDateValidation) : configurations;
        // LinkedHashMap keeps lookup order, so reports are sent in that order; configurations that
        // are equal share one entry.
        Map<T, C> result = new LinkedHashMap<>();

        // A null or empty list yields an empty map, so nothing is sent.
        if (CollectionUtils.isEmpty(configurations)) {
            log.debug("Configuration is not found for date: {}", date);
            return result;
        }

        configurations.forEach(c -> {
            C contentResourceHolder = getPayloadDataByConfiguration(c, date);
            result.put(c, contentResourceHolder);
        });

        return result;
    }

    protected abstract C getPayloadDataByConfiguration(T configuration, Date date);

    protected void createPayloadAndSend(T configuration, C contentResourceHolder) {
        String payload = reportCreator.createPayload(configuration, contentResourceHolder);
        sendReport(configuration, payload);
    }

    /**
     * Exceptions are logged and swallowed here, so a failed send never reaches the catch in
     * executeReports and that configuration is not added to errorConfigurations.
     */
    public void sendReport(DestinationHolder configuration, String reportBody) {
        try {
            log.debug("Configuration {}", configuration);
            log.debug("Report {}", reportBody);

            // A null or empty body returns before any URL is resolved.
            if (StringUtils.isEmpty(reportBody)) {
                log.warn("Report for \"{}\" is empty, nothing to send", configuration.getName());
                return;
            }

            new SendPayloadTask(reportBody, urlConfigurationService.resolveUrl(configuration.getDestination()))
                    .sendMessage(false);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public String getType() {
        return configurationService.getType();
    }

    public ReportCreator<T, C> getReportCreator() {
        return reportCreator;
    }
}
