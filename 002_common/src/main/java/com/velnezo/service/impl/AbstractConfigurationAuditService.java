package com.velnezo.service.impl;

import com.velnezo.ao.AuditRepository;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.model.DestinationHolder;
import com.velnezo.service.ConfigurationAuditService;
import com.velnezo.service.OperationListener;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Records each configuration the configuration services save or delete (it is one of their
 * operation listeners), with the current user and the time.
 */
public abstract class AbstractConfigurationAuditService implements ConfigurationAuditService, OperationListener {

    protected final AuditRepository auditRepository;

    /**
     * @param settingsManager the product's settings manager; the audit needs nothing from it
     */
    protected AbstractConfigurationAuditService(AuditRepository auditRepository, Object settingsManager) {
        this.auditRepository = auditRepository;
    }

    @Override
    public List<AuditRepository.Audit> getAll() {
        // Called only for its exception, since it returns nothing to check.
        hasUserAdminPermissions();
        List<AuditRepository.Audit> audits = auditRepository.getAll();
        // Reverses the list the repository returned, in place, so the last stored audit comes
        // first.
        Collections.reverse(audits);
        return audits;
    }

    @Override
    public void onSave(Object record) {
        audit("SAVE", record);
    }

    @Override
    public void onDelete(Object record) {
        audit("DELETE", record);
    }

    private void audit(String action, Object record) {
        // Records that are not plugin entities are not audited.
        if (!(record instanceof PluginEntity entity)) {
            return;
        }
        AuditRepository.Audit audit = new AuditRepository.Audit();
        audit.setDate(new Date());
        audit.setUser(getUser());
        audit.setAction(action);
        EntityType type = record.getClass().getAnnotation(EntityType.class);
        // Without @EntityType the upper-cased simple class name is used, e.g. UrlConfiguration
        // gives "URLCONFIGURATION".
        audit.setType(type != null ? type.value() : record.getClass().getSimpleName().toUpperCase());
        audit.setConfigurationId(entity.getId());
        // Only destination holders have a name. Other records are audited without one.
        audit.setName(record instanceof DestinationHolder<?> holder ? holder.getName() : null);
        audit.setKey(entity.getKey());
        audit.setTag(entity.getTag());
        auditRepository.save(audit);
    }

    /** Name of the current user. */
    protected abstract String getUser();

    /** Throws unless the current user may read the audit. */
    protected abstract void hasUserAdminPermissions();
}
