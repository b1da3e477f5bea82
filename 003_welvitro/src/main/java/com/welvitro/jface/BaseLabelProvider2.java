package com.welvitro.jface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root of the typed label providers of elements of type E, the typed counterpart of JFace's
 * BaseLabelProvider: it records its disposal and tells the viewers showing its labels when they
 * change.
 */
public abstract class BaseLabelProvider2<E> {
    /**
     * Firing iterates a snapshot, so listeners may be added or removed meanwhile, even by a
     * listener.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Volatile, so isDisposed sees the disposal from any thread.
     */
    private volatile boolean disposed;

    /**
     * Called by the viewer when it no longer uses this provider. Overriders release their own
     * resources and call super.
     */
    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Tells the viewers using this provider that the labels of the event's element (or of all
     * elements when it is null) must be updated.
     */
    protected void fireLabelProviderChanged(LabelProviderChangedEvent2<E> event) {
        for (Listener listener : listeners) {
            listener.labelProviderChanged(event);
        }
    }

    /**
     * Package-private: only the adapters in this package register.
     */
    void addListener(Listener listener) {
        // Adding a listener twice has no effect, so each change reaches an adapter once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Receives the changes of a typed label provider; implemented by the JFace label providers
     * that adapt the typed ones.
     */
    interface Listener {
        void labelProviderChanged(LabelProviderChangedEvent2<?> event);
    }
}
