package com.velnezo.rest;

import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;

import java.util.List;
import java.util.Map;

/**
 * The records of the messages sent: listed for the current user, cleared by an administrator.
 */
public abstract class AbstractMessageAuditController {
    protected final MessageAuditService messageAuditService;

    public AbstractMessageAuditController(MessageAuditService messageAuditService) {
        this.messageAuditService = messageAuditService;
    }

    @GET
    public List<MessageAudit> getAll() {
        return messageAuditService.getAll();
    }

    @DELETE
    public Map<String, Integer> deleteAll() {
        return Map.of("count", messageAuditService.deleteAll());
    }
}
