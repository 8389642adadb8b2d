/*
 * Manages scheduled task reminder report configurations. validate fills in a missing owner,
 * requires a delivery with a day for weekly reports, and checks that sources fit the configuration
 * level. It then enriches the owner and user lists. save stores through the base class and then
 * fires onSave with the stored result. getConfigurationsForDate turns a moment into a weekday,
 * hour and adjusted minute, and looks up the configurations due in that slot. getSpaceKeys lists
 * the spaces a configuration touches, including the key for its own level.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.ao.ScheduledPluginRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationLevel;
import com.velnezo.confluence.microsoftteams.notifier.model.SourceEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.TaskReminderReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.model.AbstractScheduledReportConfiguration;
import com.velnezo.model.Delivery;
import com.velnezo.service.CallBackReportService;
import com.velnezo.service.OperationListener;
import com.velnezo.service.ReportService;
import com.velnezo.util.DayTimeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TaskReminderReportConfigurationService extends
    AbstractReportConfigurationService<TaskReminderReportConfiguration> implements
    CallBackReportService, ReportService<TaskReminderReportConfiguration> {


  @Autowired
  public TaskReminderReportConfigurationService(
      ScheduledPluginRepository<TaskReminderReportConfiguration> pluginRepository,
      List<OperationListener> operationListeners,
      GeneralConfluenceValidationHelper validationHelper,
      @ComponentImport UserAccessor userAccessor) {
    super(pluginRepository, operationListeners, validationHelper, userAccessor);
  }

  @Override
    public List<String> getSpaceKeys(TaskReminderReportConfiguration configuration) {
    // Source space keys keep their order and any duplicates; only the level key below is added
    // when absent.
    List<String> spaceKeys = configuration.getSources().stream().map(SourceEntity::getSpaceKey).collect(Collectors.toList());
    // SPACE level adds the configuration's own space key, and GLOBAL adds the all-spaces marker;
    // other levels add nothing. For example, level SPACE with key "DEV" and no sources gives
    // ["DEV"].
    if (ConfigurationLevel.SPACE.equals(configuration.getLevel())) {
        if (!spaceKeys.contains(configuration.getSpaceKey())) {
            spaceKeys.add(configuration.getSpaceKey());
        }
    } else if (ConfigurationLevel.GLOBAL.equals(configuration.getLevel())) {
      // special key standing for the global (all spaces) level
      if (!spaceKeys.contains(Configuration.ALL_SPACES)) {
        spaceKeys.add(Configuration.ALL_SPACES);
      }
    }

    return spaceKeys;
  }

  @Override
  public TaskReminderReportConfiguration save(TaskReminderReportConfiguration entity, boolean checkPermissions) {
    // The base save runs first, so onSave receives the configuration it returns rather than the
    // argument.
    TaskReminderReportConfiguration configuration = super.save(entity, checkPermissions);

    onSave(configuration);

    return configuration;
  }


  @Override
  public void validate(TaskReminderReportConfiguration configuration) {
    super.validate(configuration);

    // A delivery is required before its day and frequency are read below.
    Objects.requireNonNull(configuration.getDelivery(), "Delivery is null");

    // A missing owner or a blank user key makes the current user the owner; doEnhancement then
    // enriches whichever owner is set.
    if (configuration.getOwner() == null || StringUtils.isBlank(configuration.getOwner().getUserKey())) {
      configuration.setOwner(this.validationHelper.getCurrentUser());
    }

    Delivery delivery = configuration.getDelivery();
    // Only WEEKLY delivery needs a positive day; for example, day 0 with WEEKLY fails, while other
    // frequencies accept any day.
    if (delivery.getDay() <= 0 && AbstractScheduledReportConfiguration.DeliveryFrequency.WEEKLY.equals(delivery.getFrequency())) {
      throw new RuntimeException("Day is not specified for WEEKLY report");
    }

    // Sources may use the all-spaces marker unless the level is SPACE; ignored sources never may.
    checkLevels(configuration.getSources(), true, configuration.getLevel(), configuration.getTag());
    checkLevels(configuration.getIgnoredSources(), false, configuration.getLevel(), configuration.getTag());

    doEnhancement(configuration);
  }

  /**
   * The all-spaces marker is compared ignoring case, but at SPACE level each source key must equal
   * the tag exactly. For example, with tag "DEV" and level SPACE, a source "QA" or "dev" is
   * rejected.
   */
  private void checkLevels(List<SourceEntity> sources, boolean allowAllSpaces, ConfigurationLevel level, String tag) {
    sources.forEach(s -> {
      if ((ConfigurationLevel.SPACE.equals(level) || !allowAllSpaces) && Configuration.ALL_SPACES.equalsIgnoreCase(s.getSpaceKey())) {
        throw new RuntimeException("Global level is not allowed");
      }
      if (ConfigurationLevel.SPACE.equals(level) && !tag.equals(s.getSpaceKey())) {
        throw new RuntimeException("Configuration is for space level '" + tag + "' but contains another space as a source: " + s.getSpaceKey());
      }
    });
  }


  @Override
  public List<TaskReminderReportConfiguration> getConfigurationsForDate(Date date, boolean skipDateValidation) {
      // Calendar uses the default time zone, so the weekday, 24-hour hour and minute come from the
      // server's clock settings; the minute is passed through DayTimeUtil.adjustMinute before the
      // lookup.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = DayTimeUtil.adjustMinute(calendar.get(Calendar.MINUTE));
      DayTimeUtil.Day day = DayTimeUtil.getDay(calendarDay);

      log.debug("{} day, {} hour, {} minute", day, hour, minute);

      // With skipDateValidation, every configuration is returned regardless of its schedule.
      // Otherwise the repository is queried by day number, hour and minute. The cast holds because
      // the constructor accepts only a ScheduledPluginRepository.
      List<TaskReminderReportConfiguration> configurations = skipDateValidation ? getAll(false) : ((ScheduledPluginRepository<TaskReminderReportConfiguration>) this.pluginRepository).getByDateAndTime(day.getNumber(), hour, minute);

      log.debug("Count of reminder configurations: {}", configurations.size());

      return configurations;
  }

  @Override
  protected void doEnhancement(TaskReminderReportConfiguration configuration) {
    // The owner is replaced by the enriched value, while the three user lists are handed to
    // enrichUsers without being reassigned.
    configuration.setOwner(enrichUser(configuration.getOwner()));
    enrichUsers(configuration.getAssigneesUsers());
    enrichUsers(configuration.getCompleteUsers());
    enrichUsers(configuration.getCreatorsUsers());
  }

  @Override
  public String getType() {
    return TaskReminderReportConfiguration.TYPE;
  }

  @Override
  public Class<TaskReminderReportConfiguration> getConfigurationClass() {
    return TaskReminderReportConfiguration.class;
  }
}
