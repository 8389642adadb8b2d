/*
 * Decides which sources of a statistics reminder alert currently satisfy its condition, and
 * updates each alert configuration afterwards. getPayloadDataByConfiguration fetches the stored
 * statistics of every source and reads the count for the configured activity (like, edit, comment
 * or view). It keeps the sources whose count is below the threshold for NOT_DONE, or at or above
 * it otherwise. postExecute receives that data per configuration together with the failed ones: it
 * hands the failures to the inherited rescheduling. For the rest, it clears the delivery date,
 * disables or deletes the configuration, depending on the condition, whether anything matched and
 * the configured action. The payload text comes from StatisticsReminderAlertCreator, passed to the
 * superclass.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsAlertDataHolder;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsReminderAlertConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsSourceEntity;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticService;
import com.velnezo.confluence.microsoftteams.notifier.services.StatisticsReminderReportConfigurationService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StatisticsReminderAlertExecutor extends AbstractReportExecutor<StatisticsReminderAlertConfiguration, StatisticsAlertDataHolder> {

    private final StatisticService statisticService;

    @Autowired
    public StatisticsReminderAlertExecutor(StatisticsReminderReportConfigurationService service,
                                           UrlConfigurationServiceImpl urlConfigurationService,
                                           StatisticsReminderAlertCreator reportCreator,
                                           StatisticService statisticService) {
        super(service, urlConfigurationService, reportCreator);
        this.statisticService = statisticService;
    }

    @Override
    protected void postExecute(Map<StatisticsReminderAlertConfiguration, StatisticsAlertDataHolder> dataPerConfiguration,
                               List<StatisticsReminderAlertConfiguration> configurations,
                               List<StatisticsReminderAlertConfiguration> errorConfigurations) {
        // Failed configurations go to the inherited rescheduling and are then skipped in the loop
        // below, matched by equals, so no action is applied to them.
        reScheduleConfigurations(errorConfigurations);

        dataPerConfiguration.forEach((configuration, data) -> {
            if (errorConfigurations.contains(configuration)) {
                log.debug("Configuration has been re-scheduler due to the errors: {}", configuration);
                return;
            }

            StatisticsReminderAlertConfiguration.ActionOnAlert actionOnAlert = configuration.getActionOnAlert();
            StatisticsReminderAlertConfiguration.Condition condition = configuration.getCondition();
            // For NOT_DONE, an empty result means no source stayed below the threshold, so the
            // alert is disabled or deleted. A configured REPEAT ends up disabled here, because
            // disableOrDelete only deletes for DELETE.
            if (StatisticsReminderAlertConfiguration.Condition.NOT_DONE.equals(condition)) {
                if (data.isEmpty()) {
                    disableOrDelete(configuration, actionOnAlert);
                } else {
                    performActionOnAlert(configuration, actionOnAlert);
                }
            } else if (data.isEmpty()) {
                // For DONE, an empty result means nothing has reached the threshold yet, so the
                // alert is checked again at its next period instead of being disabled or deleted.
                performActionOnAlert(configuration, StatisticsReminderAlertConfiguration.ActionOnAlert.REPEAT);
            } else {
                // For DONE with at least one source at or above the threshold, the configured
                // action is carried out.
                performActionOnAlert(configuration, actionOnAlert);
            }
        });
    }

    private void performActionOnAlert(StatisticsReminderAlertConfiguration configuration,
                                      StatisticsReminderAlertConfiguration.ActionOnAlert actionOnAlert) {
        // REPEAT leaves the enabled flag untouched and saves the configuration with its delivery
        // date cleared; every other action is passed on to disableOrDelete.
        if (StatisticsReminderAlertConfiguration.ActionOnAlert.REPEAT.equals(actionOnAlert)) {
            configuration.getDelivery().setDate(null);
            configurationService.save(configuration, false);
        } else {
            disableOrDelete(configuration, actionOnAlert);
        }
    }

    private void disableOrDelete(StatisticsReminderAlertConfiguration configuration, StatisticsReminderAlertConfiguration.ActionOnAlert actionOnAlert) {
        // Only DELETE removes the configuration by id; any other value, REPEAT included, sets it
        // disabled and saves it.
        if (StatisticsReminderAlertConfiguration.ActionOnAlert.DELETE.equals(actionOnAlert)) {
            configurationService.delete(configuration.getId(), false);
        } else {
            configuration.setEnabled(false);
            configurationService.save(configuration, false);
        }
    }

    @Override
    protected StatisticsAlertDataHolder getPayloadDataByConfiguration(StatisticsReminderAlertConfiguration configuration, Date date) {
        StatisticsReminderAlertConfiguration.Condition condition = configuration.getCondition();
        int threshold = configuration.getThreshold();
        StatisticsReminderAlertConfiguration.Activity activity = configuration.getActivity();
        // Statistics are fetched once per source and gathered in a set, which getAlertData then
        // searches for each source by content type and id.
        Set<StatisticsData> statisticsData = configuration.getSources().stream()
                .map(s -> getStatisticsData(s.getContentType(), s.getContentId()))
                .collect(Collectors.toSet());

        // Sources that do not meet the condition come back as null and are dropped, so the holder
        // lists only matching sources with their counts.
        List<StatisticsAlertDataHolder.AlertData> alertData = configuration.getSources().stream()
                .map(s -> getAlertData(s, condition, threshold, activity, statisticsData))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        log.debug("Statistics found {} for configuration {}", alertData.size(), configuration);

        return new StatisticsAlertDataHolder(alertData);
    }

    private StatisticsData getStatisticsData(StatisticsData.ContentType contentType, Long contentId) {
        StatisticsData statisticsData = statisticService.get(contentType, contentId);
        // When the statistic service has nothing for this content, a new StatisticsData for the
        // same type and id is used instead, so every source has an entry in the set.
        if (statisticsData == null) {
            log.debug("Nod statistics are found for {}/{}", contentType, contentId);
            statisticsData = new StatisticsData(contentType, contentId);
        }
        return statisticsData;
    }

    private StatisticsAlertDataHolder.AlertData getAlertData(
            StatisticsSourceEntity sourceEntity,
            StatisticsReminderAlertConfiguration.Condition condition,
            int threshold,
            StatisticsReminderAlertConfiguration.Activity activity,
            Set<StatisticsData> data) {
        StatisticsData statisticsData = data.stream()
                .filter(d -> sourceEntity.getContentType().equals(d.getContentType()) &&
                        sourceEntity.getContentId() == d.getContentId())
                .findFirst()
                .orElse(null);

        // A source with no matching statistics keeps a count of 0. With a threshold of 5 it
        // matches NOT_DONE (0 < 5) and never DONE, while a threshold of 0 makes it match DONE
        // instead.
        int count = 0;
        if (statisticsData == null) {
            log.debug("Statistics is not found for {}", sourceEntity);
        } else {
            switch (activity) {
                case EDIT:
                    count = statisticsData.getEditCount();
                    break;
                case COMMENT:
                    count = statisticsData.getCommentCount();
                    break;
                case LIKE:
                    count = statisticsData.getLikeCount();
                    break;
                case VIEW:
                    count = statisticsData.getViewCount();
                    break;
                default:
                    // An activity outside the four cases throws, and the exception propagates out
                    // of the stream in getPayloadDataByConfiguration for the whole configuration.
                    throw new RuntimeException("Acitvity is not found: " + activity);
            }
        }

        // The threshold itself counts as done: with threshold 10, a count of 9 matches NOT_DONE,
        // while a count of 10 or more matches DONE.
        if (StatisticsReminderAlertConfiguration.Condition.NOT_DONE.equals(condition)) {
            return count < threshold ? new StatisticsAlertDataHolder.AlertData(sourceEntity, count) : null;
        } else {
            return count >= threshold ? new StatisticsAlertDataHolder.AlertData(sourceEntity, count) : null;
        }
    }
}
