package com.velnezo.service;

import com.velnezo.model.ScheduledPluginEntity;

import java.util.Date;
import java.util.List;

/**
 * The configurations of one report type (e.g. "content-report").
 */
public interface ReportService<T extends ScheduledPluginEntity> extends ConfigurationService<T> {

    /**
     * The report type name, such as "content-report".
     */
    String getType();

    /**
     * The configuration entity class these services read and write.
     */
    Class<T> getConfigurationClass();

    /** The configurations due at the date's slot; every one with skipDateValidation. */
    List<T> getConfigurationsForDate(Date date, boolean skipDateValidation);
}
