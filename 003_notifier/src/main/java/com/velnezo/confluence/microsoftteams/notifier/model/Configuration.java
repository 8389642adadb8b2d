/*
 * Holds one notification rule: its key, space scope, destinations, event sources, path filter and
 * card display options. It can be built empty or copied from a ChannelConfiguration. The key and
 * space key are filled in on first read and stored, so later reads return the same value. The tag
 * and the source keys are derived from the space key.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.configuration.ChannelConfiguration;
import com.velnezo.model.AbstractPluginEntity;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.DestinationHolder;
import com.velnezo.model.SourcePluginEntity;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;
import com.velnezo.statistics.annotations.StatisticsRuleLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * destination and sourceKeys are derived from other fields, so JSON neither writes nor reads them,
 * and unknown properties are ignored on read.
 */
@JsonAutoDetect
@JsonIgnoreProperties(value = {"destination", "sourceKeys"}, ignoreUnknown = true)
@EntityType(Configuration.TYPE)
@StatisticsEntity(Configuration.TYPE)
@ToString(callSuper = true, doNotUseGetters = true)
public class Configuration extends AbstractPluginEntity implements SourcePluginEntity,
    PluginEntity, DestinationHolder<BaseDestination> {
  public static final String TYPE = "CONFIGURATION";

  // ALL_SPACES is the fallback for a blank space key or an empty source-key list. getTag maps
  // NO_SPACES to ALL_SPACES.
  public static final String ALL_SPACES = "05f11044-da77-41a8-ac66-a9388ffd0925";
  public static final String NO_SPACES = "f94a2448-696d-4d81-ae30-4e2054daf97f";
  public static final String NOT_SET = "NOT_SET";

  @Setter(onMethod = @__({
      @JsonProperty("key")
  }))
  @JsonProperty("key")
  private String key;

  @StatisticsRuleLevel
  @Setter
  private String spaceKey;

  @Getter
  @Setter
  private List<BaseDestination> destinations = new ArrayList<>();

  @Getter
  @Setter
  @StatisticsField
  private List<Source> events = new ArrayList<>();

  @Getter
  @Setter
  @StatisticsField
  private String pathFilter;

  @Getter
  @Setter
  private String name;

  @Getter
  @Setter(onMethod = @__({
      @JsonProperty("configuration")
  }))
  @JsonProperty("configuration")
  private NotificationRuleConfiguration configuration = new NotificationRuleConfiguration();

  @Getter
  @Setter
  @StatisticsField
  private boolean minimalContent;

  @Getter
  @Setter
  @StatisticsField
  private boolean expandedCard;

  @Getter
  @Setter
  @StatisticsField
  private boolean viewActionsButton = true;

  public Configuration() {
    // The no-argument constructor starts with one empty destination, so getDestination has an
    // element to return.
    destinations.add(new BaseDestination());
  }

  public Configuration(ChannelConfiguration channelConfiguration) {
    key = channelConfiguration.getId();
    spaceKey = channelConfiguration.getSpaceKey();
    BaseDestination baseDestination = new BaseDestination();
    baseDestination.setUrl(channelConfiguration.getWebhookUrl());
    getDestinations().add(baseDestination);
    pathFilter = channelConfiguration.getPathFilter();
    // A missing enabled flag counts as enabled.
    setEnabled(channelConfiguration.getEnabled() == null ? true : channelConfiguration.getEnabled().booleanValue());
    name = channelConfiguration.getName();

    if (StringUtils.isNotBlank(channelConfiguration.getEvents())) {
      // Names are split on commas without trimming, so each piece must match a Source constant
      // exactly. A piece that follows ", " keeps its leading space, and valueOf then throws
      // IllegalArgumentException.
      for (String event : channelConfiguration.getEvents().split(",")) {
        events.add(Source.valueOf(event));
      }
    }
  }

  public String getKey() {
    if (StringUtils.isBlank(key)) {
      // A blank key becomes a random UUID, stored so that every later call returns the same key.
      key = UUID.randomUUID().toString();
    }
    return key;
  }


  public String getTag() {
    // The comparison ignores case. A NO_SPACES key is reported as ALL_SPACES, and any other key is
    // returned as it is.
    return NO_SPACES.equalsIgnoreCase(getSpaceKey()) ? ALL_SPACES : getSpaceKey();
  }

  public String getSpaceKey() {
    if (StringUtils.isBlank(spaceKey)) {
      spaceKey = ALL_SPACES;
    }
    return spaceKey;
  }

  @Override
  public BaseDestination getDestination() {
    // Only the first destination is used, and an emptied list makes this throw
    // IndexOutOfBoundsException.
    return destinations.get(0);
  }

  @Override
  public List<String> getSourceKeys() {
    return Collections.singletonList(getSpaceKey());
  }

  @Override
  public void setSourceKeys(List<String> sourceKeys) {
    // Null or empty input resets the space key to ALL_SPACES. Otherwise only the first key is kept
    // and the rest are dropped.
    if (CollectionUtils.isEmpty(sourceKeys)) {
      spaceKey = ALL_SPACES;
    } else {
      spaceKey = sourceKeys.get(0);
    }
  }
}
