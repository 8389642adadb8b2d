/* Stand-in for Confluence's API, called members only. The host program implements it. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public interface ManagedCache {
    boolean updateExpireAfterWrite(long expireAfter, TimeUnit timeUnit);

    boolean updateMaxEntries(int newValue);
}
