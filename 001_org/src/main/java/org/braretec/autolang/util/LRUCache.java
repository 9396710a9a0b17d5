/*
 * Caches a fixed number of key-value pairs, evicts the least recently accessed entry when full,
 * and can treat entries older than a TTL as absent. Every public method synchronizes on the cache
 * because the wrapped access-ordered map changes even on reads. Expiry is lazy: a stale entry is
 * removed only when get or containsKey reaches it, so size can still count expired entries.
 */
package org.braretec.autolang.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Simple thread-safe LRU cache with optional TTL per entry.
 */
public class LRUCache<K, V> {
    private final int capacity;
    private final long ttlMillis;
    private final LinkedHashMap<K, CacheEntry<V>> map;

    private static class CacheEntry<V> {
        final V value;
        final long createdAtMillis;
        CacheEntry(V value) {
            this.value = value;
            this.createdAtMillis = System.currentTimeMillis();
        }
    }

    private static class LRUCacheMap<K, V> extends LinkedHashMap<K, CacheEntry<V>> {
        private final int capacity;
        LRUCacheMap(int capacity) {
            // The true flag orders entries by access, so each get moves an entry to the tail and
            // leaves the least recently used one at the head.
            super(capacity, 0.75f, true);
            this.capacity = capacity;
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, CacheEntry<V>> eldest) {
            // Runs after each insert; with capacity 2, putting a third distinct key drops the head
            // entry.
            return size() > capacity;
        }
    }

    public LRUCache(int capacity) {
        this(capacity, 0);
    }

    public LRUCache(int capacity, int ttlSeconds) {
        this.capacity = Math.max(1, capacity);
        // The multiplication is done in long, so large second counts do not overflow int; zero or
        // a negative value disables expiry.
        this.ttlMillis = Math.max(0, ttlSeconds) * 1000L;
        this.map = new LRUCacheMap<>(this.capacity);
    }

    public synchronized void put(K key, V value) {
        Objects.requireNonNull(key, "key");
        map.put(key, new CacheEntry<>(value));
    }

    public synchronized V get(K key) {
        CacheEntry<V> e = map.get(key);
        if (e == null) return null;
        if (ttlMillis > 0) {
            long age = System.currentTimeMillis() - e.createdAtMillis;
            // An age exactly equal to the TTL still counts as fresh; with a 5-second TTL, an entry
            // read at 5000 ms is returned.
            if (age > ttlMillis) {
                map.remove(key);
                return null;
            }
        }
        return e.value;
    }

    public synchronized boolean containsKey(K key) {
        // A key stored with a null value reads as absent here, because get returns null for both a
        // miss and a null value.
        return get(key) != null;
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized int size() {
        return map.size();
    }
}
