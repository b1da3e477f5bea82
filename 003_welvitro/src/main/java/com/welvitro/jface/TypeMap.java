package com.welvitro.jface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values registered per element type, looked up for an element by the first registered type
 * (class or interface) the element is an instance of. Used by the Multi* providers; not
 * thread-safe, like the viewers.
 */
final class TypeMap<V> {
    /**
     * Insertion order decides which type wins for an element that is an instance of several, and
     * gives each value its rank.
     */
    private final Map<Class<?>, V> registered = new LinkedHashMap<Class<?>, V>();
    /**
     * The value found for each concrete class looked up so far; null values are kept too.
     */
    private final Map<Class<?>, V> resolved = new HashMap<Class<?>, V>();

    /**
     * Registers the value for the type; a type registered again keeps its place but takes the new
     * value.
     */
    void put(Class<?> type, V value) {
        if (type == null || value == null) {
            throw new IllegalArgumentException("type and value must not be null");
        }
        registered.put(type, value);
        // A new registration can change the answer for classes already resolved, so the cache is
        // dropped.
        resolved.clear();
    }

    /**
     * The value of the first registered type the element is an instance of, or null.
     */
    V get(Object element) {
        if (element == null) {
            // Null has no class; nothing is cached for it.
            return null;
        }
        Class<?> elementClass = element.getClass();
        // containsKey rather than a null check, so a cached miss is not searched again.
        if (resolved.containsKey(elementClass)) {
            return resolved.get(elementClass);
        }
        V value = null;
        for (Map.Entry<Class<?>, V> entry : registered.entrySet()) {
            // Subclasses and implementing classes match too; the first registration wins, so a
            // broad type registered first hides narrower ones after it.
            if (entry.getKey().isAssignableFrom(elementClass)) {
                value = entry.getValue();
                break;
            }
        }
        resolved.put(elementClass, value);
        return value;
    }

    /**
     * The distinct registered values, in the order they were first registered.
     */
    List<V> distinctValues() {
        List<V> values = new ArrayList<V>();
        for (V value : registered.values()) {
            // By identity: separate instances count separately even when equal.
            if (!containsSame(values, value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The position of the value among distinctValues, or -1.
     */
    int rank(V value) {
        // Rebuilt on every call, so each lookup walks all registrations.
        List<V> values = distinctValues();
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == value) {
                return i;
            }
        }
        // Only for a value that was never registered.
        return -1;
    }

    private static boolean containsSame(Collection<?> values, Object value) {
        for (Object v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
