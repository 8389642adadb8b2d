/* Stand-in for Confluence's API, called members only. The host program implements it. */
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;

public interface AppCloudMigrationGateway {
    Optional<Map<String, Object>> getCloudFeedbackIfPresent(String transferId);

    OutputStream createAppData(String transferId, String label);
}
