/*
 * Serves global settings over REST through the shared base controller and adds two GET switches
 * that stop or restart the scheduled report job. The switches act only when the environment is in
 * dev mode, which is resolved once in the constructor; in any other mode they throw. The inherited
 * read is overridden so that every settings object it returns is enriched by GlobalSettingsService
 * before being sent.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.report.ScheduledReportManager;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.license.LicenseInfoProvider;
import com.velnezo.rest.AbstractGlobalSettingsController;
import com.velnezo.util.MwfPropertyUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component( "GlobalSettingsController" )
@Path( "/global-settings" )
@Consumes( { MediaType.APPLICATION_JSON } )
@Produces( { MediaType.APPLICATION_JSON } )
@SuppressWarnings( "unused" )
public class GlobalSettingsController extends AbstractGlobalSettingsController<ConfluenceGlobalSettings> {

    private final ScheduledReportManager scheduledReportManager;
    private final boolean isDevMode;

    @Inject
    public GlobalSettingsController(GlobalSettingsService globalSettingsService, ScheduledReportManager scheduledReportManager,
                                    LicenseInfoProvider licenseInfoProvider, Environment environment) {
        super(globalSettingsService, licenseInfoProvider);
        this.scheduledReportManager = scheduledReportManager;
        // Dev mode is evaluated only here, so the switches keep the mode the environment had when
        // this controller was created.
        isDevMode = MwfPropertyUtils.getInstance().isDevMode( environment );
    }

    @GET
    @Path( "/reports/disable" )
    public Map<String, String> disableReportsRunner() {
        if ( isDevMode ) {
            // Disabling removes the scheduled job first and then its runner, while
            // enableReportsRunner brings both back through startIfNeeded.
            scheduledReportManager.unscheduleJob();
            scheduledReportManager.unregisterJobRunner();
        } else {
            throw new RuntimeException("Method is not allowed");
        }
        // The single-entry map tells the caller the resulting scheduler state.
        return Map.of("scheduler", "disabled");
    }

    @GET
    @Path( "/reports/enable" )
    public Map<String, String> enableReportsRunner() {
        if ( isDevMode ) {
            scheduledReportManager.startIfNeeded();
        } else {
            throw new RuntimeException("Method is not allowed");
        }
        return Map.of("scheduler", "enabled");
    }

    @Override
    @GET
    public ConfluenceGlobalSettings get() {
        ConfluenceGlobalSettings globalSettings = super.get();
        ((GlobalSettingsService) globalSettingsService).enrich(globalSettings);
        return globalSettings;
    }
}
