package com.zoho.waf.util.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.zoho.waf.util.containers.Triplet;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Factory for Caffeine caches. Every cache built here is registered in CACHES under its name and
 * tags so its statistics can be read later.
 */
public class CacheManager {

    /**
     * Each entry holds name, stats supplier and tags. Entries are only ever added. Each sits
     * behind a SoftReference, so get() can return null after memory pressure, and readers must
     * skip such entries.
     */
    private static final List<SoftReference<Triplet<String, Supplier<CacheStats>,String[]>>> CACHES = new ArrayList<>();

    private static void track(String CacheName,Cache cache, String... tags) {
        // The stats are wrapped as a supplier so each read returns current counts, not a snapshot
        // taken at creation.
        CACHES.add(new SoftReference<Triplet<String, Supplier<CacheStats>,String[]>>(new Triplet(CacheName,(Supplier<CacheStats>) cache::stats,tags)));
    }

    private static Caffeine<Object, Object> getCacheBuilder() {
        // Without recordStats() Caffeine keeps no counts, and stats() would report all zeros.
        return Caffeine.newBuilder().recordStats();
    }

    /**
     * Creates cache based on Caffeine
     * Unbounded cache
     */
    public static <K, V> Cache<K, V> createCache(String CacheName,String... tags) {
        // No size or time limit, so entries leave only through explicit invalidation.
        Cache<K, V> cache = getCacheBuilder().build();
        track(CacheName,cache, tags);
        return cache;
    }


    /**
     *
     * @param maxEntry -- maximum size of the cache
     * @param expirationInterval - -  Find the expiration time for each cache entry after its
     *                    creation with specified time.
     * @param timeUnit   - specifies in which unit you need the expirationInterval . ex. MINUTES.
     * @param tags       - To categorize which segment does this cache belongs to. If you don't have one you can skip this parameter.
     */
    public static <K, V> Cache<K, V> createCache(String CacheName,long maxEntry,long expirationInterval, TimeUnit timeUnit, String... tags) {
        // Both limits apply. For example, with maxEntry 1000 and 10 MINUTES, an entry written at
        // t=0 is gone by t=10 min even if it is read every second. Caffeine rejects a negative
        // size or duration.
        Cache<K, V> cache = getCacheBuilder().maximumSize(maxEntry).expireAfterWrite(expirationInterval, timeUnit).build();
        track(CacheName,cache, tags);
        return cache;
    }

    /**
     * Creates Cache based on Caffeine
     *
     * @param expirationInterval - - Post last use expire the Cache after Specified Interval
     * @param timeUnit   - specifies in which unit you need the expirationInterval . ex. MINUTES.
     * @param tags       - To categorize which segment does this cache belongs to. If you don't have one you can skip this parameter.
     */
    public static <K, V> Cache<K, V> createCacheWithAccessExpiry(String CacheName,long expirationInterval, TimeUnit timeUnit, String... tags) {
        // Every read or write restarts the entry's timer. There is no size bound.
        Cache<K, V> cache = getCacheBuilder().expireAfterAccess(expirationInterval, timeUnit).build();
        track(CacheName,cache, tags);
        return cache;
    }


    /**
     * Creates LoadCache based on Caffeine
     *
     * @param maxEntry -- maximum size of the cache
     * @param expirationInterval - Find the expiration time for each cache entry after its creation with specified time.
     * @param timeUnit   - specifies in which unit you need the expirationInterval . ex. MINUTES.
     * @param cacheLoader - Represents a mapping function that accepts one argument and produces a result.
     *                      This is a functional interface whose functional method is <code>load(Object)</code>.
     * @param tags       - To categorize which segment does this cache belongs to. If you don't have one you can skip this parameter.
     * @see java.util.function.Function
     */
    public static <K, V> LoadingCache<K, V> createCache(String CacheName,long maxEntry, long expirationInterval, TimeUnit timeUnit, CacheLoader<K, V> cacheLoader, String... tags) {
        // get() calls cacheLoader for keys that are absent or already expired.
        LoadingCache<K, V> cache = getCacheBuilder().maximumSize(maxEntry).expireAfterWrite(expirationInterval, timeUnit).build(cacheLoader);
        track(CacheName,cache, tags);
        return cache;
    }


    /**
     * Creates Cache based on Caffeine
     *
     * @param expirationInterval - - Post last use expire the Cache after Specified Interval
     * @param timeUnit   - specifies in which unit you need the expirationInterval . ex. MINUTES.
     * @param cacheLoader - Represents a mapping function that accepts one argument and produces a result.
     *                      This is a functional interface whose functional method is <code>load(Object)</code>.
     * @param tags       - To categorize which segment does this cache belongs to. If you don't have one you can skip this parameter.
     * @see java.util.function.Function
     */
    public static <K, V> LoadingCache<K, V> createCacheWithAccessExpiry(String CacheName,long expirationInterval, TimeUnit timeUnit, CacheLoader<K, V> cacheLoader, String... tags) {
        // Reads restart the timer, so a key read often enough is never reloaded.
        LoadingCache<K, V> cache = getCacheBuilder().expireAfterAccess(expirationInterval, timeUnit).build(cacheLoader);
        track(CacheName,cache, tags);
        return cache;
    }


    /**
     * Creates cache based on Caffeine
     * Cache without Expiration time.
     * Cache removal which is unused, which was done by GC.(Weak References)
     *
     * @see java.util.function.Function
     */
    public static <K, V> LoadingCache<K, V> createCache(String CacheName,CacheLoader<K, V> loader,String... tags) {
        // This skips getCacheBuilder(), so stats are not recorded and the tracked supplier reports
        // zeros. Weak values let an entry vanish once nothing else holds the value, and the next
        // get() reloads it.
        LoadingCache<K, V> cache = Caffeine.newBuilder().weakValues().build(loader);
        track(CacheName,cache, tags);
        return cache;
    }

    /**
     * Returns the live list, not a copy. Callers see later additions, and any change they make
     * affects every other reader.
     */
    public static List<SoftReference<Triplet<String, Supplier<CacheStats>,String[]>>> getCacheForStats() {
        return CACHES;
    }
}
