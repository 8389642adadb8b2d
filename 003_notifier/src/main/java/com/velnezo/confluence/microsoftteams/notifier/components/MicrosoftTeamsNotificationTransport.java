/*
 * Builds, without running it, a task that posts a payload to a webhook and records the outcome
 * through the message audit service. The caller decides when, and on which thread, the task runs.
 */
package com.velnezo.confluence.microsoftteams.notifier.components;

import com.velnezo.component.SendPayloadTask;
import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MicrosoftTeamsNotificationTransport {

    private static final Logger LOGGER = Logger.getLogger(MicrosoftTeamsNotificationTransport.class);
    private final MessageAuditService messageAuditService;

    @Inject
    public MicrosoftTeamsNotificationTransport(MessageAuditService messageAuditService) {
        this.messageAuditService = messageAuditService;
    }

    /**
     * Only logs here: the payload at debug level and the send at info level. It then wraps its
     * arguments and the shared audit service in a SendPayloadTask, and nothing is sent until the
     * returned Runnable runs.
     */
    public Runnable sendNotification(String webhookUrl, String payloadToSend, MessageAudit messageAudit) {
        LOGGER.debug("\n");
        LOGGER.debug("------------- MicrosoftTeamsNotificationTransport --------------");
        LOGGER.debug("\n");
        LOGGER.debug(payloadToSend);
        LOGGER.debug("\n");
        // the webhook URL carries an access token, so it is not written to the log
        LOGGER.info("MicrosoftTeamsNotificationTransport Sending notifications to webhook");

        return new SendPayloadTask(payloadToSend, webhookUrl, messageAudit, messageAuditService);
    }
}
