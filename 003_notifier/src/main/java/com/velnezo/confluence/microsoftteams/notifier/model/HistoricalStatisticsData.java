/*
 * Stores one StatisticsData snapshot as a plugin entity, tied to a report configuration id and a
 * date. Keys and tags put the configuration id and an underscore before the data's own key or tag.
 * The same content tracked under two configurations therefore gets distinct keys. Static overloads
 * let callers build keys without an entity instance.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.AbstractPluginEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@EntityType("CONFIGURATION")
public class HistoricalStatisticsData extends AbstractPluginEntity {
    public static final String TYPE = "HIST_CONFLUENCE_STATISTICS";
    private int configurationId;
    private StatisticsData statisticsData;
    private Date date;

    /**
     * For configuration 7 and a data key K the result is "7_K".
     */
    public static String getKey(int configurationId, StatisticsData statisticsData) {
        return configurationId + "_" + statisticsData.getKey();
    }

    /**
     * Builds the key from a content type and id without needing a StatisticsData object.
     */
    public static String getKey(int configurationId, StatisticsData.ContentType contentType, long contentId) {
        return configurationId + "_" + StatisticsData.getKey(contentType, contentId);
    }

    public static String getTag(int configurationId, StatisticsData statisticsData) {
        return configurationId + "_" + statisticsData.getTag();
    }

    /**
     * Passes the field straight to the static method, which dereferences it, so a null
     * statisticsData throws NullPointerException.
     */
    public String getKey() {
        return getKey(configurationId, statisticsData);
    }

    public String getTag() {
        return getTag(configurationId, statisticsData);
    }
}
