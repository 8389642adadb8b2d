/*
 * Runs a report executor on demand for a given or the current time. It either sends the resulting
 * messages or returns their JSON payloads keyed by configuration name. Any failure is caught and
 * reported in the result map as a failure status and message instead of being thrown.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.report.PayloadDataHolder;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.util.DayTimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public class ReportConfigurationTester {

    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper(false);

    public <T extends ScheduledEntity, C extends PayloadDataHolder> Map<String, Object> testConfiguration(String dateString, Boolean send, T configuration, AbstractReportExecutor reportExecutor) {
        Map<String, Object> result = new HashMap<>();
        // Date validation is skipped only when no date string is supplied; it is passed on only
        // when the executor picks the configurations itself.
        boolean skipDateValidation = true;
        try {
            Date date = new Date();
            if (!StringUtils.isEmpty(dateString)) {
                // Expects day/month/year hours:minutes; a string that does not parse lands in the
                // catch block with status failure.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                date = dateFormat.parse(dateString);
                skipDateValidation = false;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.MINUTE, DayTimeUtil.adjustMinute(calendar.get(Calendar.MINUTE)));

            Map<T, C> contentPerConfiguration = new HashMap<>();
            // Without a configuration, the executor decides which configurations are due at that
            // time; otherwise only the given one is run, with no date check.
            if (configuration == null) {
                contentPerConfiguration = (Map<T, C>) reportExecutor.getPayloadData(null, calendar.getTime(), skipDateValidation);
            } else {
                contentPerConfiguration.put(configuration, (C) reportExecutor.getPayloadDataByConfiguration(configuration, calendar.getTime()));
            }

            if (Boolean.TRUE.equals(send)) {
                contentPerConfiguration.forEach(reportExecutor::createPayloadAndSend);
                result.put("status", "ok");
            } else {
                // Payloads keep the iteration order of the map; configurations sharing a name
                // overwrite each other's entry.
                Map<String, String> content = new LinkedHashMap<>();
                contentPerConfiguration.forEach((c, resource) -> {
                    String payload = reportExecutor.getReportCreator().createPayload(c, resource);
                    content.put(c.getName(), payload);
                });
                result.put("content", objectMapper.writeValueAsString(content));
                result.put("status", "ok");
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            result.put("status", "failure");
            result.put("error", ex.getMessage());
        }
        return result;
    }

}
