/*
 * Exposes the scheduled-report endpoints under the alerts path, with JSON in and out, limited to
 * the report services and executors whose type contains "alert".
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.velnezo.confluence.microsoftteams.notifier.components.ComponentProvider;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Path("alerts")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class AlertsConfigurationController extends AbstractScheduledReportsController {

    @Inject
    public AlertsConfigurationController(ComponentProvider componentProvider, Environment environment) {
        super(componentProvider.getReportServices(), componentProvider.getReportExecutors(), environment);
    }

    @Override
    protected boolean acceptType(String type) {
        // A case-sensitive substring match: a type such as "space-alert" is accepted, but
        // "weekly-report" and "Alert" are not.
        return type.contains("alert");
    }
}
