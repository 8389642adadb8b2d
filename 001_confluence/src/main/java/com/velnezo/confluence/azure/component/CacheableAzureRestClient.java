/*
 * Puts every GET and POST of AzureRestClient behind an Atlassian cache keyed by URL, token and,
 * for POSTs, payload. Because the parent's API methods call getEntity and postEntity, every call
 * on this bean goes through the cache. A miss is filled by loadValue, which asks the parent's
 * uncached helpers for raw String, so entries hold JSON text that is parsed into the requested
 * type on each read. An empty entry stands for a failed fetch and is read back as null.
 * updateCacheConfiguration changes size and expiry at runtime.
 */
package com.velnezo.confluence.azure.component;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("CacheableAzureRestClient")
@Slf4j
public class CacheableAzureRestClient extends AzureRestClient {


    /**
     * Default entry limit and write expiry, also used as fallbacks when reading the current
     * settings.
     */
    public static final int DEFAULT_MAX_ENTRIES = 10000;
    public static final long DEFAULT_EXPIRATION_IN_SECONDS = 600; // 10 min
    /**
     * Joins the key parts; loadValue splits the key on it to recover URL, token and payload.
     */
    private static final String KEY_DELIMITER = "†";

    protected CacheManager cacheManager;
    protected Cache<String, String> cache;
    protected CacheSettings cacheSettings;

    public CacheableAzureRestClient(@ComponentImport CacheManager cacheManager) {
        super();
        this.cacheManager = cacheManager;
        cacheSettings = new CacheSettingsBuilder()
                .remote()
                .replicateViaInvalidation()
                .replicateAsynchronously()
                .maxEntries(DEFAULT_MAX_ENTRIES)
                .expireAfterWrite(DEFAULT_EXPIRATION_IN_SECONDS, TimeUnit.SECONDS)
                .build();
        // The cache is named after the runtime class, and loadValue fills any missing key.
        cache = cacheManager.getCache(this.getClass().getName() + ".azure-requests", this::loadValue, cacheSettings);
        // Entries already held under this name are discarded when the bean is built.
        cache.removeAll();
    }

    // key is url, token and, for POST requests, payload joined by KEY_DELIMITER
    @NonNull
    private String loadValue(String key) {
        // Two parts mean a GET, and a third part is sent as the POST body.
        String[] tokens = key.split(KEY_DELIMITER);
        String url = tokens[0];
        String token = tokens[1];
        String result = null;
        if (tokens.length > 2) {
            String payload = tokens[2];
            result = super.postEntity(url, token, payload, new TypeReference<String>() {
            });
        } else {
            result = super.getEntity(url, token, new TypeReference<String>() {
            });
        }
        // The loader is marked NonNull, so a null result is stored as "". That failed fetch then
        // stays cached and reads as null until it expires or is removed.
        return result == null ? "" : result;
    }

    @Override
    @SneakyThrows
    protected <T> T getEntity(String url, String token, TypeReference<T> clazz) {
        String key = url + KEY_DELIMITER + token;
        String cachedValue = null;
        try {
            cachedValue = cache.get(key);
        } catch (CacheException e) {
            log.error("Can not get value from cache by key, cleaning cache", e);
            // The bad entry is removed and loaded once more; if this second read fails, its
            // CacheException propagates.
            cache.remove(key);
            cachedValue = cache.get(key);
        }
        if (!StringUtils.isNotBlank(cachedValue)) {
            return null;
        } else {
            return clazz.getType().equals(String.class) ? (T) cachedValue : objectMapper.readValue(cachedValue, clazz);
        }
    }

    @Override
    @SneakyThrows
    public <T> T postEntity(String url, String token, Object payload, Class<T> clazz) {
        // Non-string payloads are serialized to JSON, so equal payloads share one key.
        String payloadString = payload instanceof String ? (String) payload : objectMapper.writeValueAsString(payload);
        String key = url + KEY_DELIMITER + token + KEY_DELIMITER + payloadString;
        String cachedValue = cache.get(key);
        if (!StringUtils.isNotBlank(cachedValue)) {
            return null;
        } else {
            return String.class.equals(clazz) ? (T) cachedValue : objectMapper.readValue(cachedValue, clazz);
        }
    }

    public synchronized void updateCacheConfiguration(int maxEntries, long expirationInSeconds) {

        // Expiry is kept in milliseconds: the 600-second default reads back as 600000 and divides
        // to 600. If both values already match, nothing changes.
        long currentExpirationInSeconds = cacheSettings.getExpireAfterWrite(DEFAULT_EXPIRATION_IN_SECONDS * 1000) / 1000;
        int currentMaxEntries = cacheSettings.getMaxEntries(DEFAULT_MAX_ENTRIES);
        if (currentMaxEntries == maxEntries && currentExpirationInSeconds == expirationInSeconds) {
            log.debug("No cache update is required");
            return;
        }
        log.info("Old cache sizes:  {}", cache.getKeys().size());
        log.info("Previous settings: max entries {}, expiration {}", cacheSettings.getMaxEntries(), cacheSettings.getExpireAfterAccess());
        log.info("New settings: max entries {}, expiration {}(min)", maxEntries, expirationInSeconds);

        CacheSettings newCacheSettings = new CacheSettingsBuilder()
                .remote()
                .maxEntries(maxEntries)
                .expireAfterWrite(expirationInSeconds, TimeUnit.SECONDS)
                .replicateViaInvalidation()
                .replicateAsynchronously()
                .build();
        // A ManagedCache is adjusted in place; otherwise a cache is fetched again under the same
        // name with the new settings, and the old one is cleared.
        if (cache instanceof ManagedCache) {
            ((ManagedCache) cache).updateExpireAfterWrite(expirationInSeconds, TimeUnit.SECONDS);
            ((ManagedCache) cache).updateMaxEntries(maxEntries);
        } else {
            Cache<String, String> newCache = cacheManager.getCache(
                    this.getClass().getName() + ".azure-requests", this::loadValue, newCacheSettings);
            Cache<String, String> oldCache = cache;
            this.cache = newCache;
            oldCache.removeAll();
        }
        // drop entries cached under the previous settings
        cache.removeAll();
        // The stored settings become the baseline for the next comparison.
        cacheSettings = newCacheSettings;
    }
}
