/*
 * Settings for the application-update report, stored under the applications-update-report entity
 * type and sent to plain destinations.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.AbstractApplicationUpdateConfiguration;
import com.velnezo.model.BaseDestination;

import lombok.ToString;

/**
 * The derived tag property is skipped in JSON, and unknown JSON properties are ignored on read.
 */
@JsonAutoDetect
@JsonIgnoreProperties(value = {"tag"}, ignoreUnknown = true)
@EntityType(ApplicationUpdateConfiguration.TYPE)
@ToString(callSuper = true)
public class ApplicationUpdateConfiguration
    extends AbstractApplicationUpdateConfiguration<BaseDestination> {
  public static final String TYPE = "applications-update-report";

  public ApplicationUpdateConfiguration() {
    // Each new instance appends one default destination to the inherited list.
    getDestinations().add(new BaseDestination());
  }

  public String getType() {
    return TYPE;
  }
}
