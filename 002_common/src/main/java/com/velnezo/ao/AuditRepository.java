package com.velnezo.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.impl.AbstractPluginSettingRepository;
import com.velnezo.model.AbstractPluginEntity;

import jakarta.inject.Inject;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.stereotype.Component;

/**
 * The configuration audit: one row per change, saying who saved or deleted which configuration, and
 * when (key and tag of the row are those of the configuration).
 */
@Component
public class AuditRepository extends AbstractPluginSettingRepository<AuditRepository.Audit> {

    /**
     * Audit rows share the plug-in setting table under TYPE CONFIGURATION_AUDIT.
     */
    @Inject
    public AuditRepository(@ComponentImport ActiveObjects activeObjects,
                           @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @EntityType("CONFIGURATION_AUDIT")
    @JsonIgnoreProperties(value = {"enabled", "lastModified"}, ignoreUnknown = true)
    public static class Audit extends AbstractPluginEntity {
        private Date date;
        private String user;
        /** SAVE or DELETE. */
        private String action;
        /** The configuration's entity type, as its repository stores it. */
        private String type;
        // The id of the configuration's own row, not of this audit row.
        private Integer configurationId;
        private String name;
        // Key and tag fill the row's KEY and TAG columns, so getByKey and getByTag find the audits
        // of one configuration.
        private String key;
        private String tag;
    }
}
