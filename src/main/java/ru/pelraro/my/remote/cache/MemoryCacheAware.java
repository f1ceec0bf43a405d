/*
 * Generic in-memory key-value cache contract: lookup, put reporting success, removal, clearing and
 * key listing.
 */
package ru.pelraro.my.remote.cache;

import java.util.Collection;

public interface MemoryCacheAware<K, V> {

    V get(K key);

    boolean put(K key, V value);

    void remove(K key);

    void clear();

    Collection<K> keys();
}
