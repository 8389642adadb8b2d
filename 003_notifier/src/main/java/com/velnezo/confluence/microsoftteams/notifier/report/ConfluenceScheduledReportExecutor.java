/*
 * Adds a type string to the scheduled report executor contract, bound to scheduled entity types.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.report.ScheduledReportExecutor;

public interface ConfluenceScheduledReportExecutor<T extends ScheduledEntity> extends ScheduledReportExecutor {

    String getType();

}
