package com.pelderix.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxEntries entries; adding one more drops the least recently used entry.
 * get and put are synchronized because an access-ordered map changes on every get.
 */
public class MostUsedMap<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;

    public MostUsedMap(int initialCapacity, float loadFactor, int maxEntries) {
        super(initialCapacity, loadFactor, true);
        this.maxEntries = maxEntries;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
