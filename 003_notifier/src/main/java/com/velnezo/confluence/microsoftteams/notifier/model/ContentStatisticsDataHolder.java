/*
 * Carries three sets of statistics entries for a content report payload: stale, newly created and
 * general. LinkedHashSet keeps insertion order and drops entries equal to one already held.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.report.PayloadDataHolder;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.CollectionUtils;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class ContentStatisticsDataHolder implements PayloadDataHolder {
    private Set<StatisticsData> staleData = new LinkedHashSet<>();
    private Set<StatisticsData> createdData = new LinkedHashSet<>();
    private Set<StatisticsData> statisticsData = new LinkedHashSet<>();

    @Override
    public boolean isEmpty() {
        // True only when all three sets are null or empty, since Spring's CollectionUtils.isEmpty
        // treats null as empty; a null set from a setter does not throw here.
        return CollectionUtils.isEmpty(statisticsData)
                && CollectionUtils.isEmpty(createdData)
                && CollectionUtils.isEmpty(staleData);
    }
}
