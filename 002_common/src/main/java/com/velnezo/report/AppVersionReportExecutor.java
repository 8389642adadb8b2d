package com.velnezo.report;

import com.velnezo.model.AbstractApplicationUpdateConfiguration;
import com.velnezo.model.AppVersion;
import com.velnezo.model.VersionPayloadHolder;
import com.velnezo.service.impl.AppVersionService;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Finds the new versions of an update report's products and apps: those whose available version
 * differs from the one last stored (all on the first run).
 */
public interface AppVersionReportExecutor<T extends AbstractApplicationUpdateConfiguration<?>> {

    AppVersionService getAppVersionService();

    Logger getLog();

    default VersionPayloadHolder getPayloadDataByConfiguration(T configuration) {
        VersionPayloadHolder holder = new VersionPayloadHolder();
        addNewVersions(configuration.getProducts(), getAppVersionService()::getLastAvailableProductVersion, holder.getProductVersions());
        addNewVersions(configuration.getPlugins(), getAppVersionService()::getLastAvailablePluginVersion, holder.getPluginVersions());
        getLog().debug("New versions {} for configuration {}", holder, configuration.getName());
        return holder;
    }

    private void addNewVersions(List<AbstractApplicationUpdateConfiguration.Application> applications,
                                Function<String, AppVersion> available, List<AppVersion> newVersions) {
        applications.forEach(application -> {
            AppVersion version = available.apply(application.getKey());
            // Compared against the stored version; this method does not update it, so the same
            // versions are found again until something else stores them.
            AppVersion stored = getAppVersionService().get(application.getKey());
            // New when none is stored or the version strings differ; an older available version
            // also counts, and a key with no available version is skipped.
            if (version != null && (stored == null || !Objects.equals(stored.getVersion(), version.getVersion()))) {
                newVersions.add(version);
            }
        });
    }
}
