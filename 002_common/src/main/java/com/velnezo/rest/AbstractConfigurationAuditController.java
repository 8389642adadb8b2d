package com.velnezo.rest;

import com.velnezo.ao.AuditRepository;
import com.velnezo.service.ConfigurationAuditService;

import jakarta.ws.rs.GET;

import java.util.List;

/**
 * The changes made to the configurations, newest first, for administrators.
 */
public abstract class AbstractConfigurationAuditController {
    protected final ConfigurationAuditService configurationAuditService;

    public AbstractConfigurationAuditController(ConfigurationAuditService configurationAuditService) {
        this.configurationAuditService = configurationAuditService;
    }

    @GET
    public List<AuditRepository.Audit> getAll() {
        // Permission check and newest-first order are left to the service; this resource adds no
        // check of its own.
        return configurationAuditService.getAll();
    }
}
