// Confluence stand-in: named in-memory caches that load a missing key through their loader and drop
// entries older than their expireAfterWrite.
package host.service;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostCacheManager implements CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings.getExpireAfterWrite(Long.MAX_VALUE)));
    }

    private record Entry<V>(V value, long written) {
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;
        private final long expireAfterWrite;

        MemoryCache(CacheLoader<K, V> loader, long expireAfterWrite) {
            this.loader = loader;
            this.expireAfterWrite = expireAfterWrite;
        }

        @Override
        public V get(K key) {
            Entry<V> entry = entries.get(key);
            if (entry == null || System.currentTimeMillis() - entry.written() > expireAfterWrite) {
                V value = loader.load(key);
                if (value == null) {
                    entries.remove(key);
                    return null;
                }
                entry = new Entry<>(value, System.currentTimeMillis());
                entries.put(key, entry);
            }
            return entry.value();
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }

        @Override
        public Collection<K> getKeys() {
            return entries.keySet();
        }
    }
}
