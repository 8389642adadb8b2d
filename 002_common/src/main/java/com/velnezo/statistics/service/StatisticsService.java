package com.velnezo.statistics.service;

import com.velnezo.statistics.ao.repository.StatisticsEntityRepository;

/**
 * The app-usage figures of the stored configurations.
 */
public interface StatisticsService {

    /** Collects the figures and keeps them when collecting is on; without figures otherwise. */
    StatisticsEntityRepository.AppStatistics getStatistics();
}
