/*
 * Publishes the scheduled-report REST endpoints under the reports path. It passes the shared base
 * controller the report services and report executors from the component provider, together with
 * the Spring environment.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.velnezo.confluence.microsoftteams.notifier.components.ComponentProvider;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Path( "reports" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
@Slf4j
@Component
public class ReportsConfigurationController extends AbstractScheduledReportsController {

    @Inject
    public ReportsConfigurationController( ComponentProvider componentProvider, Environment environment ) {
        super( componentProvider.getReportServices(), componentProvider.getReportExecutors(), environment );
    }

    @Override
    protected boolean acceptType( String type ) {
        // A type is accepted when its name contains report anywhere, case-sensitively. For
        // example, weekly-report passes but Report does not.
        return type.contains( "report" );
    }
}
