/*
 * Holds the five ranked lists of a top-items payload: authors, contributors, viewers, pages and
 * blog posts. Each list is a LinkedHashSet, which keeps insertion order and drops duplicates. The
 * three nested entry types compare only by user, so adding a second entry for the same user is
 * refused even if its counts differ.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.model.User;
import com.velnezo.report.PayloadDataHolder;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Data holder for payload.
 * It holds top counts which shows lists of top items.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TopItemsDataHolder implements PayloadDataHolder {

    private Set<TopAuthor> topAuthors = new LinkedHashSet<>();
    private Set<TopContributor> topContributors = new LinkedHashSet<>();
    private Set<StatisticsData> topPages = new LinkedHashSet<>();
    private Set<StatisticsData> topBlogPosts = new LinkedHashSet<>();
    private Set<TopViewer> topViewers = new LinkedHashSet<>();

    @Override
    public boolean isEmpty() {
        // Returns true only when all five sets are null or empty, since CollectionUtils.isEmpty
        // treats null as empty.
        return CollectionUtils.isEmpty(topAuthors) &&
                CollectionUtils.isEmpty(topContributors) &&
                CollectionUtils.isEmpty(topViewers) &&
                CollectionUtils.isEmpty(topPages) &&
                CollectionUtils.isEmpty(topBlogPosts);
    }

    /**
     * The one-argument constructor leaves every count at zero for later setters. Because hashing
     * uses only user, changing user while the entry sits in a set breaks lookups.
     */
    @Data
    @EqualsAndHashCode(of = "user")
    public static class TopAuthor {
        private User user;
        private int contentCount;
        private int commentCount;
        private int likeCount;

        public TopAuthor(User user) {
            this.user = user;
        }
    }

    @Data
    @EqualsAndHashCode(of = "user")
    public static class TopContributor {
        private User user;
        private int editCount;
        private int contentCount;

        public TopContributor(User user) {
            this.user = user;
        }
    }

    /**
     * Unlike the other two entry types, this one also has a no-argument constructor.
     */
    @Data
    @NoArgsConstructor
    @EqualsAndHashCode(of = "user")
    public static class TopViewer {
        private User user;
        private int contentCount;

        public TopViewer(User user) {
            this.user = user;
        }
    }
}
