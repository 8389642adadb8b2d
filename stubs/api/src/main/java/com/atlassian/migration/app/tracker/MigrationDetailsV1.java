/* Stand-in for Confluence's API, called members only. One value serves both listener APIs. */
package com.atlassian.migration.app.tracker;

public class MigrationDetailsV1 extends com.atlassian.migration.app.gateway.MigrationDetailsV1 {
    public MigrationDetailsV1(String migrationId, String name, String cloudUrl) {
        super(migrationId, name, cloudUrl);
    }
}
