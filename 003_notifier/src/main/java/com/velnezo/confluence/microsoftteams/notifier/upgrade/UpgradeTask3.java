/*
 * Renames stored report rows of type task_reminder_configuration to task-reminder-report as model
 * version 3, without touching their content. It syncs the report table, then logs each matching
 * row's ID and updates and saves that row on its own.
 */
package com.velnezo.confluence.microsoftteams.notifier.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.velnezo.ao.AbstractUpgradeTask;
import com.velnezo.ao.entity.ReportEntity;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpgradeTask3 extends AbstractUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(UpgradeTask3.class);


    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        activeObjects.migrate(ReportEntity.class);

        ReportEntity[] reports = activeObjects.find(ReportEntity.class, Query.select()
                .where("TYPE = ?", "task_reminder_configuration"));
        // A null result logs and ends the task; an empty array simply runs no iterations.
        if (reports == null) {
            log.info("Nothing to migrate for version 3");
            return;
        }
        for (final ReportEntity report : reports) {
            try {
                log.info("Configuration {} for migration", report.getID());

                report.setType("task-reminder-report");
                report.save();
            } catch (Exception ex) {
                log.error("Can't migrate configuration " + report.getContent(), ex);
            }
        }
    }

}
