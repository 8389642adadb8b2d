/* Stand-in for Confluence's API (ActiveObjects), called members only; the host program implements it on H2. */
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
