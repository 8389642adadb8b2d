/*
 * Holds one notification rule in a form that Jackson can read and write, either empty for a new
 * rule or copied from a Configuration. The copy constructor flattens the Configuration's single
 * destination into webhookUrl and webhookUrlId, keeps its destination list, and copies its filter
 * values into the nested configuration.filters object. Unknown JSON properties are ignored on this
 * class and on both inner classes.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationRule {
    private Integer id;
    private String key;
    private String spaceKey;
    private String webhookUrl;
    private Integer webhookUrlId;
    private List<BaseDestination> destinations = new ArrayList<>();
    private List<Source> events = new ArrayList<>();
    private String pathFilter;
    private String name;
    private NotificationRuleConfigurationGetRule configuration = new NotificationRuleConfigurationGetRule();
    private Boolean enabled = true;
    private Boolean minimalContent = false;
    private boolean expandedCard;
    private boolean viewActionsButton = true;

    /**
     * Field initializers run before this body, so the destinations list already exists when the
     * empty destination is added.
     */
    public ConfigurationRule() {
        // A new rule starts with one empty destination
        destinations.add(new BaseDestination());
    }

    /**
     * Expects dto.getDestination(), dto.getConfiguration() and its getFilters() to be non-null,
     * since each is dereferenced here; a null from any of them throws NullPointerException.
     */
    public ConfigurationRule(Configuration dto) {
        this.id = dto.getId();
        this.key = dto.getKey();
        this.spaceKey = dto.getSpaceKey();
        // Copying into a new ArrayList means adding or removing destinations on this rule does not
        // change the dto's list, though both lists hold the same BaseDestination objects.
        this.destinations = new ArrayList<>(dto.getDestinations());
        this.webhookUrl = dto.getDestination().getUrl();
        this.webhookUrlId = dto.getDestination().getUrlId();
        this.events = dto.getEvents();
        this.pathFilter = dto.getPathFilter();
        this.name = dto.getName();
        this.enabled = dto.isEnabled();
        this.minimalContent = dto.isMinimalContent();
        this.expandedCard = dto.isExpandedCard();
        this.viewActionsButton = dto.isViewActionsButton();

        // The configuration field and its filters object were already built by field initializers,
        // so these assignments replace the defaults (empty lists, ALL strategies) with the dto's
        // values, including any nulls it returns.
        configuration.filters.labels = dto.getConfiguration().getFilters().getLabels();
        configuration.filters.labelMatchingStrategy = dto.getConfiguration().getFilters().getLabelMatchingStrategy();
        configuration.filters.topics = dto.getConfiguration().getFilters().getTopics();
        configuration.filters.topicMatchingStrategy = dto.getConfiguration().getFilters().getTopicMatchingStrategy();
        configuration.filters.parentPageId = dto.getConfiguration().getFilters().getParentPageId();
        configuration.filters.excludeGroupNames = dto.getConfiguration().getFilters().getExcludeGroupNames();
        configuration.filters.includeGroupNames = dto.getConfiguration().getFilters().getIncludeGroupNames();
        configuration.filters.includeUsers = dto.getConfiguration().getFilters().getIncludeUsers();
        configuration.filters.excludeUsers = dto.getConfiguration().getFilters().getExcludeUsers();
    }

    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class NotificationRuleConfigurationGetRule {

        @JsonProperty("filters")
        private NotificationFiltersGetRule filters = new ConfigurationRule.NotificationFiltersGetRule();
    }

    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class NotificationFiltersGetRule {
        private List<String> includeGroupNames = new ArrayList<>();
        private List<User> includeUsers = new ArrayList<>();
        private List<String> excludeGroupNames = new ArrayList<>();
        private List<User> excludeUsers = new ArrayList<>();
        /**
         * With no strategy supplied, label matching defaults to ALL, and topic matching below does
         * the same.
         */
        private MatchingStrategy labelMatchingStrategy = MatchingStrategy.ALL;
        private List<String> labels = new ArrayList<>();
        private MatchingStrategy topicMatchingStrategy = MatchingStrategy.ALL;
        private List<String> topics = new ArrayList<>();
        private String parentPageId = null;
    }
}
