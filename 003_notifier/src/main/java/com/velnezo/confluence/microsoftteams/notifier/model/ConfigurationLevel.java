/*
 * Scope levels that AbstractConfluenceScheduledReportConfiguration.getTag maps to tags.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

public enum ConfigurationLevel implements com.velnezo.model.ConfigurationLevel {
  PERSONAL,
  GLOBAL,
  SPACE
}
