package com.velnezo.rest;

import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import jakarta.ws.rs.GET;

import java.util.List;

/**
 * The records of the messages sent, listed for the current user.
 */
public abstract class AbstractMessageAuditController {
    protected final MessageAuditService messageAuditService;

    public AbstractMessageAuditController(MessageAuditService messageAuditService) {
        this.messageAuditService = messageAuditService;
    }

    @GET
    public List<MessageAudit> getAll() {
        // Which records the current user sees is decided by the service; this resource filters
        // nothing.
        return messageAuditService.getAll();
    }
}
