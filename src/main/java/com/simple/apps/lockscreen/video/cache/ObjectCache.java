package com.simple.apps.lockscreen.video.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-level cache: a bounded LRU map of strong references, backed by an unbounded map of soft
 * references that the garbage collector may clear.
 */
public class ObjectCache {
    public static final int DEFAULT_HARD_CACHE_CAPACITY = 50;
    public final static int DEFAULT_DELAY_BEFORE_PURGE = 10 * 1000;
    private int HARD_CACHE_CAPACITY = DEFAULT_HARD_CACHE_CAPACITY;//硬引用缓存区容量

    private final HashMap<String, Object> sHardObjectCache;

    private final ConcurrentHashMap<String, SoftReference<Object>> sSoftObjectCache;

    public ObjectCache() {
        this(DEFAULT_HARD_CACHE_CAPACITY, DEFAULT_DELAY_BEFORE_PURGE);
    }

    public ObjectCache(int hard_cache_capacity, int delay_before_purge) {
        HARD_CACHE_CAPACITY = hard_cache_capacity;
        // Access order (true) makes get and put move a key to the end, so the eldest entry is
        // always the least recently used.
        sHardObjectCache =
                new LinkedHashMap<String, Object>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                        // With capacity 50, the 51st distinct key pushes the eldest entry into the
                        // soft map instead of dropping it.
                        if (size() > HARD_CACHE_CAPACITY) {
                            // Entries push-out of hard reference cache are transferred to soft reference cache
                            sSoftObjectCache.put(eldest.getKey(), new SoftReference<Object>(eldest.getValue()));
                            return true;
                        } else
                            return false;
                    }
                };
        // A concurrent map, so soft lookups run without holding the hard-cache lock.
        sSoftObjectCache = new ConcurrentHashMap<>(HARD_CACHE_CAPACITY / 2);
    }

    /**
     * Adds this object to the cache.
     *
     * @param data   The key of the object
     * @param object The object to cache
     */
    public void addObjectToCache(String data, Object object) {
        // Null values are never stored, so a null result from getObjectFromCache means the key is
        // absent or its object was collected.
        if (object == null) {
            return;
        }
        synchronized (sHardObjectCache) {
            sHardObjectCache.put(data, object);
        }
    }

    /**
     * Removes only the hard entry; a copy already moved to the soft map can still be returned.
     */
    public void removeObjectFromCache(String data) {
        synchronized (sHardObjectCache) {
            sHardObjectCache.remove(data);
        }
    }

    /**
     * 读取缓存对象
     *
     * @param data The key used to store the object
     * @return 未回收的对象,如果没取到或被回收了则返回null
     */
    public Object getObjectFromCache(String data) {
        // First try the hard reference cache
        synchronized (sHardObjectCache) {
            final Object object = sHardObjectCache.get(data);
            if (object != null) {
                // Object found in hard cache
                // Move element to the most recent position, so that it is removed last
                sHardObjectCache.remove(data);
                sHardObjectCache.put(data, object);
                return object;
            }
        }

        // Then try the soft reference cache
        SoftReference<Object> objectReference = sSoftObjectCache.get(data);
        if (objectReference != null) {
            final Object object = objectReference.get();
            // A cleared reference is pruned only when its key is looked up.
            if (object != null) {
                // Object found in soft cache
                return object;
            } else {
                // Soft reference has been Garbage Collected
                sSoftObjectCache.remove(data);
            }
        }

        return null;
    }

    /**
     * 清除所有缓存
     */
    public void clearCache() {
        synchronized (sHardObjectCache) {
            sHardObjectCache.clear();
        }
        sSoftObjectCache.clear();
    }
}
