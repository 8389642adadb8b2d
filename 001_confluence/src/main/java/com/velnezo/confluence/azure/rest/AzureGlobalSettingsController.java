/*
 * Reads and stores the add-on's global settings through AzureGlobalSettingsService. It also lists
 * the date-time formats a client can choose from, each keyed to its display pattern.
 */
package com.velnezo.confluence.azure.rest;

import com.velnezo.confluence.azure.model.AzureDateTimeFormat;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.confluence.azure.service.AzureGlobalSettingsService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Path("/global-settings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Slf4j
@Component
public class AzureGlobalSettingsController {

    private final AzureGlobalSettingsService globalSettingsService;

    @Inject
    public AzureGlobalSettingsController(final AzureGlobalSettingsService globalSettingsService) {
        this.globalSettingsService = globalSettingsService;
    }

    @GET
    public AzureGlobalSettings get() {
        return globalSettingsService.get();
    }

    @POST
    public AzureGlobalSettings save(AzureGlobalSettings globalSettings) {
        // The body goes straight to the service, and whatever save returns is sent back.
        return globalSettingsService.save(globalSettings);
    }

    @GET
    @Path("/datetime/formats")
    public Map<AzureDateTimeFormat, String> getDateTimeFormats() {
        // Produces one entry per AzureDateTimeFormat constant, so the map always lists every
        // format; Collectors.toMap throws a NullPointerException if any constant's display format
        // is null.
        return Arrays.stream(AzureDateTimeFormat.values()).collect(Collectors.toMap(dateTimeFormat -> dateTimeFormat, AzureDateTimeFormat::getDisplayFormat));
    }

}
