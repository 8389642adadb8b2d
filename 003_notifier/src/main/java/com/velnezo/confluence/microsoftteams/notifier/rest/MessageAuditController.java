/*
 * Publishes the shared message-audit REST endpoints as a JSON resource under the message-audit
 * path; all behaviour comes from the base controller, which receives the injected
 * MessageAuditService.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.velnezo.rest.AbstractMessageAuditController;
import com.velnezo.service.MessageAuditService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Component( "MessageAuditController" )
@Path( "/message-audit" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
public class MessageAuditController extends AbstractMessageAuditController {

    @Inject
    public MessageAuditController(MessageAuditService messageAuditService) {
        super(messageAuditService);
    }
}
