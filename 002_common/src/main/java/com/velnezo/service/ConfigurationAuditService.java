package com.velnezo.service;

import com.velnezo.ao.AuditRepository;

import java.util.List;

/**
 * The changes made to the configurations, for administrators.
 */
public interface ConfigurationAuditService {

    /** The newest first; throws unless the current user is an administrator. */
    List<AuditRepository.Audit> getAll();
}
