/* Stand-in for Confluence's API, called members only. The plug-ins implement it. */
package com.atlassian.migration.app.tracker;

import java.util.Set;

public interface CloudMigrationListenerV1 {
    void onRegistrationAccepted();

    void onStartAppMigration(String transferId, MigrationDetailsV1 migrationDetails);

    void onRegistrarRemoved();

    String getCloudAppKey();

    String getServerAppKey();

    Set<AccessScope> getDataAccessScopes();
}
