/*
 * Contract for turning a scheduled entity and its gathered data into a message payload string.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.report.PayloadDataHolder;

public interface ReportCreator<T extends ScheduledEntity, P extends PayloadDataHolder> {
    String createPayload(T entity, P payloadDataHolder);
}
