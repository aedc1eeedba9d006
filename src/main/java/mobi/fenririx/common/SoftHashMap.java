/*
 * Every operation locks the map and wraps or unwraps SoftReferences around a plain HashMap.
 * Cleared references are removed when get or entrySet meets them. size and containsKey come from
 * AbstractMap through entrySet, so they count only values still held.
 */
package mobi.fenririx.common;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A map whose values are held softly: the collector may drop them when memory runs short, and then the key reads as absent. */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

    private final HashMap<K, SoftReference<V>> map;

    public SoftHashMap(int capacity) {
        map = new HashMap<K, SoftReference<V>>(capacity);
    }

    @Override
    public synchronized V get(Object key) {
        SoftReference<V> reference = map.get(key);
        if (reference == null) {
            return null;
        }
        V value = reference.get();
        if (value == null) {
            // The dead entry is removed so the key no longer reads as present.
            map.remove(key);
        }
        return value;
    }

    @Override
    public synchronized V put(K key, V value) {
        SoftReference<V> old = map.put(key, new SoftReference<V>(value));
        // The previous value is returned only if it is still held; one already collected reads as
        // null.
        return old == null ? null : old.get();
    }

    @Override
    public synchronized V remove(Object key) {
        SoftReference<V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }

    /** A snapshot of the entries whose values are still held. */
    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
        for (Iterator<Map.Entry<K, SoftReference<V>>> i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<K, SoftReference<V>> entry = i.next();
            V value = entry.getValue().get();
            if (value == null) {
                // Removing through the iterator prunes the dead entry without breaking the loop.
                i.remove();
            } else {
                // The entries are copies, so setValue on them does not change the map.
                entries.add(new AbstractMap.SimpleEntry<K, V>(entry.getKey(), value));
            }
        }
        return entries;
    }
}
