/* Stand-in for Confluence's API, called members only. The host program implements it. */
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
    V get(K key);

    void remove(K key);

    void removeAll();

    Collection<K> getKeys();
}
