/*
 * Bounded map that evicts its least recently accessed entry; access order is on, so get and put
 * move an entry to the end.
 */
package com.evvera.common.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> implements Serializable {
    private static final long serialVersionUID = -212113588768053658L;
    int _capacity;

    public LRULinkedHashMap(int capacity) {
        super(capacity, 0.75f, true);
        this._capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With capacity 2: put a, put b, get a, then put c evicts b.
        if (size() > this._capacity) {
            return true;
        }
        return false;
    }

    public void putOnTop(K key, V value) {
        remove(key);
        put(key, value);
    }
}
