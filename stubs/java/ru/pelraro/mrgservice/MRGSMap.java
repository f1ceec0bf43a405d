// Stand-in for the dictionary of the maker's service SDK (ru.pelraro.mrgservice.MRGSMap; the SDK's
// core is not here). Written for this project from its callers: a hash map with the
// key-value names they use.
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public void addObject(Object key, Object value) {
        put(key, value);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }
}
