package com.velnezo.service.impl;

import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the last getLimit() records in memory, newest first. Administrators see them all, other
 * users those filterByUserPermissions leaves them.
 */
public abstract class AbstractMessageAuditService implements MessageAuditService {

    private final LinkedList<MessageAudit> messageAudits = new LinkedList<>();

    protected AbstractMessageAuditService(AbstractGlobalSettingsService<?> globalSettingsService) {
    }

    @Override
    public void save(MessageAudit messageAudit) {
        if (messageAudit == null) {
            return;
        }
        synchronized (messageAudits) {
            messageAudits.addFirst(messageAudit);
            // Trims from the oldest end, so a lowered getLimit() takes effect on the next save. A
            // limit of zero or less keeps nothing.
            while (messageAudits.size() > getLimit()) {
                messageAudits.removeLast();
            }
        }
    }

    @Override
    public List<MessageAudit> getAll() {
        List<MessageAudit> all;
        synchronized (messageAudits) {
            // The copy is taken under the lock, so filtering and the caller never see concurrent
            // changes.
            all = new ArrayList<>(messageAudits);
        }
        try {
            // Any runtime exception from the check counts as not being an administrator.
            hasUserAdminPermissions();
            return all;
        } catch (RuntimeException e) {
            return filterByUserPermissions(all);
        }
    }

    /** The records a user who is not an administrator may see. */
    protected abstract List<MessageAudit> filterByUserPermissions(Collection<MessageAudit> messageAudits);

    /** Throws unless the current user is an administrator. */
    protected abstract void hasUserAdminPermissions();

    protected abstract int getLimit();
}
