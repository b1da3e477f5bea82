package com.welvitro.jface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the elements of a viewer whose elements are of several types with the listener set for
 * their type. The opened elements are grouped by listener, and each listener is told its own
 * elements; elements of unregistered types are not opened.
 */
public class MultiOpenListener {
    /**
     * Values are looked up by the element's type; a listener set for several types is one value,
     * so it gets all their elements in a single call.
     */
    private final TypeMap<IOpenListener2<?>> listeners = new TypeMap<IOpenListener2<?>>();

    public MultiOpenListener() {
    }

    public <T> void set(Class<T> type, IOpenListener2<T> listener) {
        listeners.put(type, listener);
    }

    @SuppressWarnings("unchecked")
    void open(List<?> elements) {
        // Linked so listeners are told in the order their first element appears; each group keeps
        // the order of the given elements.
        Map<IOpenListener2<?>, List<Object>> groups = new LinkedHashMap<IOpenListener2<?>, List<Object>>();
        for (Object element : elements) {
            // Null for null elements and for types with no listener, which are skipped.
            IOpenListener2<?> listener = listeners.get(element);
            if (listener == null) {
                continue;
            }
            List<Object> group = groups.get(listener);
            if (group == null) {
                group = new ArrayList<Object>();
                groups.put(listener, group);
            }
            group.add(element);
        }
        // Unchecked, but each group holds only instances of the types its listener was set for.
        for (Map.Entry<IOpenListener2<?>, List<Object>> group : groups.entrySet()) {
            ((IOpenListener2<Object>) group.getKey()).open(group.getValue());
        }
    }
}
