/* Stand-in for Confluence's API, called members only. A plug-in creates it with the host's gateway. */
package com.atlassian.migration.app.tracker;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Registers a plug-in's migration listener with the host, which accepts it at once and calls the registered ones when a migration starts. */
public class CloudMigrationAccessor {
    private static final Set<CloudMigrationListenerV1> LISTENERS = ConcurrentHashMap.newKeySet();

    private final AppCloudMigrationGateway gateway;

    public CloudMigrationAccessor(AppCloudMigrationGateway gateway) {
        this.gateway = gateway;
    }

    public void registerListener(CloudMigrationListenerV1 listener) {
        LISTENERS.add(listener);
        listener.onRegistrationAccepted();
    }

    public void deregisterListener(CloudMigrationListenerV1 listener) {
        if (LISTENERS.remove(listener)) {
            listener.onRegistrarRemoved();
        }
    }

    public AppCloudMigrationGateway getCloudMigrationGateway() {
        return gateway;
    }

    /** For the host: the listeners registered now. */
    public static Set<CloudMigrationListenerV1> getRegisteredListeners() {
        return Set.copyOf(LISTENERS);
    }
}
