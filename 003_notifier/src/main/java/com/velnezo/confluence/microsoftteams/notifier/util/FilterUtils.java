/*
 * Decides whether content passes configured label, group and user filters, and orders or trims
 * result sets. Each check returns true when its configured collection is empty, so an unset filter
 * accepts everything. A set filter with no content values rejects, except a user check under
 * NOT_CONTAINS, which accepts. A single author is wrapped in a list and passed to isUsersAccepted.
 * Popularity order sums likes, views and comments, highest first.
 */
package com.velnezo.confluence.microsoftteams.notifier.util;

import com.velnezo.confluence.microsoftteams.notifier.model.MatchingStrategy;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FilterUtils {

    /**
     * Sorts in descending order because it subtracts o1's total from o2's; totals 5 and 9 sort as
     * 9, then 5.
     */
    public static Comparator<StatisticsData> POPULAR_COMPARATOR = (o1, o2) -> (o2.getLikeCount() + o2.getViewCount() + o2.getCommentCount()) -
            (o1.getLikeCount() + o1.getViewCount() + o1.getCommentCount());

    /**
     * CONTAINS accepts content when any configured user matches; NOT_CONTAINS accepts it when none
     * does.
     */
    public enum CheckStrategy {
        CONTAINS, NOT_CONTAINS
    }

    private FilterUtils() {

    }

    public static boolean isLabelAccepted(Collection<String> configLabels, MatchingStrategy matchingStrategy,
                                          Collection<String> contentLabels) {
        if (CollectionUtils.isEmpty(configLabels)) {
            log.debug("Configuration labels are empty");
            return true;
        }
        // if configuration labels not empty, and page doesn't have any labels, return false
        if (CollectionUtils.isEmpty(contentLabels)) {
            log.debug("Content labels are empty");
            return false;
        }

        // Starts as true, so a null strategy, or one other than ALL and ANY, accepts content once
        // both label sets are non-empty.
        boolean result = true;
        if (matchingStrategy == MatchingStrategy.ALL) {
            // Every configured label must be on the content, ignoring case: config [a, B] passes
            // content [A, b, c] but fails content [a].
            result = configLabels.stream().allMatch(configLabel ->
                    contentLabels.stream().anyMatch(l -> l.equalsIgnoreCase(configLabel)));
        } else if (matchingStrategy == MatchingStrategy.ANY) {
            // A single shared label, ignoring case, is enough.
            result = configLabels.stream().anyMatch(configLabel ->
                    contentLabels.stream().anyMatch(l -> l.equalsIgnoreCase(configLabel)));
        }
        log.debug("matchingStrategy {}, configuration labels {}, content labels {}, result {}",
                matchingStrategy, String.join("||", configLabels),
                String.join("||", contentLabels), result);
        return result;
    }

    public static boolean isGroupAccepted(List<String> configGroups, List<String> contentGroups) {
        if (CollectionUtils.isEmpty(configGroups)) {
            log.debug("Configuration groups are empty");
            return true;
        }
        if (CollectionUtils.isEmpty(contentGroups)) {
            log.debug("Content user groups are empty");
            return false;
        }
        // intersection compares with equals, so group names match case-sensitively, unlike labels.
        boolean result = !CollectionUtils.intersection(configGroups, contentGroups).isEmpty();
        log.debug("Content user groups {} is on a configuration groups {}, result: {}",
                contentGroups, configGroups, result);
        return result;
    }

    public static boolean isUserAccepted(Collection<User> configUsers, User contentPageAuthor, String userType) {
        return isUserAccepted(configUsers, contentPageAuthor, userType, CheckStrategy.CONTAINS);
    }

    public static boolean isUserAccepted(Collection<User> configUsers, User contentPageAuthor, String userType, CheckStrategy checkStrategy) {
        List<User> contentPageAuthors;
        // A null author or a blank key counts as an unknown author, which the empty-list branch of
        // isUsersAccepted handles.
        if (contentPageAuthor == null || StringUtils.isBlank(contentPageAuthor.getUserKey())) {
            contentPageAuthors = Collections.emptyList();
        } else {
            contentPageAuthors = Collections.singletonList(contentPageAuthor);
        }

        return isUsersAccepted(configUsers, contentPageAuthors, userType, checkStrategy);
    }

    public static boolean isUsersAccepted(Collection<User> configUsers, Collection<User> contentPageAuthor, String userType) {
        return isUsersAccepted(configUsers, contentPageAuthor, userType, CheckStrategy.CONTAINS);
    }

    public static boolean isUsersAccepted(Collection<User> configUsers, Collection<User> contentPageAuthors,
                                          String userType, CheckStrategy checkStrategy) {
        log.debug("Checking: {}, checking strategy, {}", userType, checkStrategy);
        if (CollectionUtils.isEmpty(configUsers)) {
            log.debug("Configuration users are empty");
            return true;
        }

        boolean result = false;
        if (CollectionUtils.isEmpty(contentPageAuthors)) {
            // An unknown author passes only under NOT_CONTAINS, since it cannot be in the
            // configured list.
            result = CheckStrategy.NOT_CONTAINS.equals(checkStrategy);
            log.debug("User is unknown, result: {}", result);
            return result;
        }
        // Matching relies on the equality of User objects.
        boolean intersected = CollectionUtils.containsAny(configUsers, contentPageAuthors);
        if (CheckStrategy.CONTAINS.equals(checkStrategy)) {
            result = intersected;
        } else {
            result = !intersected;
        }
        log.debug("Users {} is in a config list {}, result: {}",
                contentPageAuthors, configUsers, result);
        return result;
    }

    public static <T> Set<T> trim(Collection<T> data, int contentAmount) {
        // Keeps the first contentAmount elements in iteration order. For 5 items, an amount of 3
        // keeps the first 3, and an amount of 10 keeps all 5. Duplicates collapse in the set, so
        // the result can hold fewer. A negative amount makes subList throw
        // IllegalArgumentException.
        return new LinkedHashSet<>(new ArrayList<>(data).subList(0, Math.min(contentAmount, data.size())));
    }

    public static Set<StatisticsData> sortByPopularity(Collection<StatisticsData> data) {
        List<StatisticsData> list = new ArrayList<>(data);
        // List.sort is stable, so equal totals keep their input order, and the LinkedHashSet keeps
        // this sorted order.
        list.sort(POPULAR_COMPARATOR);
        return new LinkedHashSet<>(list);
    }
}
