package com.velnezo.rest;

import com.velnezo.license.LicenseInfoProvider;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.service.impl.AbstractGlobalSettingsService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;

/**
 * The app's global settings, read and saved by an administrator.
 */
public abstract class AbstractGlobalSettingsController<T extends AbstractGlobalSettings> {
    protected final AbstractGlobalSettingsService<T> globalSettingsService;

    public AbstractGlobalSettingsController(AbstractGlobalSettingsService<T> globalSettingsService, LicenseInfoProvider licenseInfoProvider) {
        this.globalSettingsService = globalSettingsService;
    }

    @GET
    public T get() {
        // This resource checks no permission itself; get and save both pass true to the service.
        return globalSettingsService.get(true);
    }

    @POST
    public T save(T settings) {
        return globalSettingsService.save(settings, true);
    }
}
