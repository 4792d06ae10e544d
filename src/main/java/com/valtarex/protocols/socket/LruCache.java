/*
 * A LinkedHashMap whose eldest entry is dropped after each insert that pushes its size past
 * SSLHelper.getMaxCacheSize().
 */
package com.valtarex.protocols.socket;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple LRU cache
 */
final class LruCache extends LinkedHashMap {
    LruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > SSLHelper.getMaxCacheSize();
    }
}
