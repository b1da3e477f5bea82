package com.welvitro.jface;

import java.util.EventObject;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;

/**
 * Tells that the label of an element changed in a typed label provider; a null element means that
 * all labels changed.
 */
public class LabelProviderChangedEvent2<E> extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, like EventObject's source.
     */
    private final transient E element;

    public LabelProviderChangedEvent2(BaseLabelProvider2<E> source, E element) {
        super(source);
        this.element = element;
    }

    E getElement() {
        return element;
    }

    /**
     * The same change as a JFace event coming from the given JFace label provider.
     */
    LabelProviderChangedEvent toJFace(IBaseLabelProvider source) {
        // JFace's one-argument event means all labels changed, so a null element maps to it.
        return element == null ? new LabelProviderChangedEvent(source)
                : new LabelProviderChangedEvent(source, element);
    }
}
