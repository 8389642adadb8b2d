/* Stand-in for Confluence's API, called members only. */
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
