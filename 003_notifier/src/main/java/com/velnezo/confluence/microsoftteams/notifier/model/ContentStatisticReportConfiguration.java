/*
 * Holds the settings for a content statistics report: which sections to build, how many items each
 * shows, and label and author filters. The properties named in the ignore list are skipped by
 * Jackson when reading and when writing JSON. getType returns the same constant that tags the
 * entity and statistics annotations.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.User;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EntityType(ContentStatisticReportConfiguration.TYPE)
@StatisticsEntity(ContentStatisticReportConfiguration.TYPE)
@Getter
@Setter
@ToString(callSuper = true)
@JsonAutoDetect
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "tag",
        "ignoredSources",
        "users",
        "ignoredUsers",
        "ignoredGroups",
})
public class ContentStatisticReportConfiguration extends AbstractStatisticReportConfiguration {
    public enum SectionType {
        NEW,
        POPULAR,
        STALE
    }

    public static final String TYPE = "content-report";

    @StatisticsField
    private List<SectionType> sectionTypes = new ArrayList<>(Collections.singletonList(SectionType.NEW));
    private int contentAmount = 5;
    private List<String> labels = new ArrayList<>();
    @StatisticsField
    private MatchingStrategy labelMatchingStrategy = MatchingStrategy.ALL;
    private List<User> authors = new ArrayList<>();

    // Returns the constant regardless of the object's state.
    public String getType() {
        return TYPE;
    }
}
