/*
 * Base class for statistic reports: a scheduled Confluence report over statistics sources, with a
 * settable time period.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public abstract class AbstractStatisticReportConfiguration
    extends AbstractConfluenceScheduledReportConfiguration<StatisticsSourceEntity> {
  @Getter
  @Setter
  private TimePeriod timePeriod;

  /**
   * Builds a new empty list on every call.
   */
  public List<String> getSourceKeys() {
    return new ArrayList<>();
  }

  public void setSourceKeys(List<String> sourceKeys) {
  }
}
