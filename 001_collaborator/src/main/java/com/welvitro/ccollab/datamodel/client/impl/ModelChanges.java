package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The listener notifications that applying a fresh server answer to the model produces. They are
 * collected while the model objects take their new values and sent only once every object is up to
 * date, so a listener always sees the whole model in its new state. Also holds the matching of a
 * list of model objects with the JSON objects that replace it.
 */
final class ModelChanges {
    /** Builds a new model object from its JSON. */
    interface Builder<T> {
        T build(JsonObject json) throws ParseException;
    }

    /** Gives an existing model object the values of its JSON, recording the notifications. */
    interface Updater<T> {
        void update(T item, JsonObject json) throws ParseException;
    }

    /** The key that identifies a model object and its JSON across server answers. */
    interface Key<T> {
        Object of(T value) throws ParseException;
    }

    private final List<Runnable> notifications = new ArrayList<Runnable>();

    /**
     * Records a notification of each listener that the list holds when the notifications are sent.
     */
    <L> void record(final Collection<L> listeners, final Consumer<? super L> call) {
        // The listener collection is held by reference, not copied. Listeners added between
        // recording and fire are therefore told as well.
        notifications.add(new Runnable() {
            public void run() {
                for (L listener : listeners) {
                    call.accept(listener);
                }
            }
        });
    }

    /**
     * Sends the recorded notifications in the order they were recorded. A listener that fails does
     * not keep the others from being told; the first failure is rethrown at the end.
     */
    void fire() {
        RuntimeException failure = null;
        for (Runnable notification : notifications) {
            try {
                // The try covers one recorded notification. A failing listener ends the calls to
                // the remaining listeners of that notification, while later notifications still
                // run.
                notification.run();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        // The list is cleared before rethrowing, so a later fire does not send these again.
        notifications.clear();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Matches the current objects with the fresh JSON objects by key (objects with the same key
     * are paired in their order), updates the matched objects and builds the new ones.
     *
     * @param added receives the objects built for JSON that matched no current object
     * @param removed receives the current objects that no JSON matched
     * @return the objects in the order of the JSON
     */
    static <T> List<T> merge(List<T> current, List<JsonObject> fresh, Key<T> key, Key<JsonObject> jsonKey,
            Builder<T> builder, Updater<T> updater, List<T> added, List<T> removed) throws ParseException {
        // A deque keeps the current objects that share a key in list order. With current [a1, a2],
        // both keyed "x", a fresh list with one "x" updates a1 and removes a2.
        Map<Object, Deque<T>> byKey = new HashMap<Object, Deque<T>>();
        for (T item : current) {
            Object itemKey = key.of(item);
            Deque<T> items = byKey.get(itemKey);
            if (items == null) {
                items = new ArrayDeque<T>();
                byKey.put(itemKey, items);
            }
            items.add(item);
        }
        List<T> result = new ArrayList<T>(fresh.size());
        for (JsonObject json : fresh) {
            Deque<T> items = byKey.get(jsonKey.of(json));
            // An empty or missing deque gives null here. When the JSON holds more objects with a
            // key than exist now, the extra ones are built.
            T item = items == null ? null : items.poll();
            if (item == null) {
                item = builder.build(json);
                added.add(item);
            } else {
                updater.update(item, json);
            }
            result.add(item);
        }
        // Whatever is left in the deques matched no JSON. Unmatched objects were never updated, so
        // their key is the same as in the first pass, and their deque exists.
        for (T item : current) {
            Deque<T> items = byKey.get(key.of(item));
            if (items.remove(item)) {
                removed.add(item);
            }
        }
        return result;
    }

    /**
     * Builds the objects of a list of JSON objects.
     */
    static <T> List<T> buildAll(List<JsonObject> jsons, Builder<T> builder) throws ParseException {
        List<T> result = new ArrayList<T>(jsons.size());
        for (JsonObject json : jsons) {
            result.add(builder.build(json));
        }
        return result;
    }
}
