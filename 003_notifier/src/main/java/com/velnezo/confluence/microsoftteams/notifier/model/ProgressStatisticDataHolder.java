package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.report.PayloadDataHolder;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Per content of a progress report: its current statistics and the snapshot of the last run (null
 * on the first run).
 */
@Getter
@ToString
public class ProgressStatisticDataHolder implements PayloadDataHolder {
    /**
     * Left is the current statistics and right the last run's snapshot, null on the first run. The
     * list is filled through the getter.
     */
    private final List<Pair<StatisticsData, HistoricalStatisticsData>> data = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }
}
