/*
 * Settings for the top-items report, tagged with TYPE for both the entity and statistics
 * annotations. It adds an item count, label filtering with a matching strategy, author and
 * commentator include and ignore lists, and the sections to show. The properties tag, users,
 * groups and their ignored variants are skipped when reading and writing JSON.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.User;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Top items report configuration.
 */
@NoArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
@JsonAutoDetect
@EntityType(TopItemsReportConfiguration.TYPE)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"tag", "users", "ignoredUsers", "ignoredSources", "groups", "ignoredGroups"})
@StatisticsEntity(TopItemsReportConfiguration.TYPE)
public class TopItemsReportConfiguration extends AbstractStatisticReportConfiguration {

    public static final String TYPE = "top-items-report";
    // Default for contentAmount; nothing here limits contentAmount to this value.
    public static final int MAX_COUNT = 10;

    public enum SectionType {
        AUTHOR,
        CONTRIBUTOR,
        READER,
        PAGE,
        BLOG_POST
    }

    private int contentAmount = MAX_COUNT;

    private List<String> labels = new ArrayList<>();

    @StatisticsField
    private MatchingStrategy labelMatchingStrategy = MatchingStrategy.ALL;

    private List<User> authors = new ArrayList<>();

    private List<User> ignoredAuthors = new ArrayList<>();

    private List<User> commentators = new ArrayList<>();

    private List<User> ignoredCommentators = new ArrayList<>();

    /**
     * List of section types that need show information about.
     */
    @StatisticsField
    private List<SectionType> sectionTypes = new ArrayList<>();

    // Returns the constant, so the reported type always matches the annotations above.
    public String getType() {
        return TYPE;
    }
}
