package com.velnezo.rest;

import com.velnezo.statistics.ao.repository.StatisticsEntityRepository;
import com.velnezo.statistics.service.StatisticsService;

import jakarta.ws.rs.GET;

/**
 * The app-usage figures, for administrators.
 */
public abstract class AbstractStatisticsController {
    protected final StatisticsService statisticsService;

    public AbstractStatisticsController(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    /** Throws unless the current user is an administrator. */
    protected abstract void checkGlobalAdminPermissions();

    @GET
    public StatisticsEntityRepository.AppStatistics get() {
        // Checked before any statistics are read, so a non-administrator gets the exception and no
        // data.
        checkGlobalAdminPermissions();
        return statisticsService.getStatistics();
    }
}
