/*
 * Base class for Confluence scheduled report settings that adds a space key and a scope level, and
 * derives a tag and a source key from them. The level starts as GLOBAL. getSourceKey and
 * setSourceKey read and write the same spaceKey field.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.model.AbstractScheduledReportConfiguration;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.DestinationHolder;
import com.velnezo.model.Source;
import com.velnezo.statistics.annotations.StatisticsField;
import com.velnezo.statistics.annotations.StatisticsRuleLevel;

import lombok.Getter;
import lombok.Setter;

public abstract class AbstractConfluenceScheduledReportConfiguration<T extends Source>
    extends AbstractScheduledReportConfiguration<BaseDestination, T, ConfigurationLevel>
    implements DestinationHolder<BaseDestination> {
  @Getter
  @Setter
  private String spaceKey;
  @StatisticsRuleLevel
  @StatisticsField
  @Getter
  @Setter
  private ConfigurationLevel level = ConfigurationLevel.GLOBAL;

  public AbstractConfluenceScheduledReportConfiguration() {
    setLevel(ConfigurationLevel.GLOBAL);
  }

  protected BaseDestination createDestination() {
    return new BaseDestination();
  }

  /**
   * GLOBAL maps to Configuration.ALL_SPACES, PERSONAL to the owner's user key, and SPACE to
   * spaceKey. A null level makes the switch throw NullPointerException before any case is checked.
   */
  public String getTag() {
    final ConfigurationLevel level = getLevel();
    switch (level) {
      case GLOBAL:
        return Configuration.ALL_SPACES;
      case PERSONAL:
        return getOwner().getUserKey();
      case SPACE:
        return spaceKey;
      default:
        throw new RuntimeException("Unknown level: " + level);
    }
  }

  public String getSourceKey() {
    return spaceKey;
  }

  public void setSourceKey(final String sourceKey) {
    this.spaceKey = sourceKey;
  }

}
