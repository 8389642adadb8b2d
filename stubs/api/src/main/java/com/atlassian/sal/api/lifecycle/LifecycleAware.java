/* Stand-in for Confluence's API, called members only; the host program calls it when a plug-in starts and stops. */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
