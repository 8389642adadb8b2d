/* Stand-in for Confluence's API, called members only. */
package com.atlassian.cache;

/** What a cache keeps: at most maxEntries, each for expireAfterWrite milliseconds; null means unset. */
public class CacheSettings {
    private final Integer maxEntries;
    private final Long expireAfterWrite;

    CacheSettings(Integer maxEntries, Long expireAfterWrite) {
        this.maxEntries = maxEntries;
        this.expireAfterWrite = expireAfterWrite;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public int getMaxEntries(int defaultValue) {
        return maxEntries == null ? defaultValue : maxEntries;
    }

    public long getExpireAfterWrite(long defaultValue) {
        return expireAfterWrite == null ? defaultValue : expireAfterWrite;
    }

    /**
     * Always null in this stub, unlike the real settings.
     */
    public Long getExpireAfterAccess() {
        return null;
    }
}
