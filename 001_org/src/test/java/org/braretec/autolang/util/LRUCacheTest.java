/*
 * Tests LRUCache's eviction by recency of use at capacity 2, and expiry with a one-second lifetime
 * counted from put rather than from the last get.
 */
package org.braretec.autolang.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LRUCacheTest {
    @Test
    void evictsTheLeastRecentlyUsed() {
        LRUCache<String, Integer> cache = new LRUCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading a makes b the least recently used, so c evicts b.
        cache.get("a");
        cache.put("c", 3);
        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));
    }

    @Test
    void entriesExpireOnceTheTtlHasPassedSinceTheirPut() throws InterruptedException {
        LRUCache<String, Integer> cache = new LRUCache<>(10, 1);
        cache.put("a", 1);
        Thread.sleep(500);
        assertEquals(1, cache.get("a"));
        Thread.sleep(700);
        assertNull(cache.get("a"));
        // Expired entries are removed, not just hidden.
        assertEquals(0, cache.size());
    }
}
