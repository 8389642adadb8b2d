package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of a notification rule beyond its events and destination: its filters.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationRuleConfiguration {
    /**
     * Starts non-null, so a stored rule without filters reads as empty filters. Unknown JSON keys
     * are ignored instead of failing the read.
     */
    private NotificationFilters filters = new NotificationFilters();
}
