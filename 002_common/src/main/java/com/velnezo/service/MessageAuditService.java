package com.velnezo.service;

import com.velnezo.model.MessageAudit;

import java.util.List;

/**
 * Keeps the records of the messages sent.
 */
public interface MessageAuditService {

    /** Does nothing for null. */
    void save(MessageAudit messageAudit);

    /** The newest first, those the current user may see. */
    List<MessageAudit> getAll();
}
