package com.welvitro.jface;

/**
 * A typed label provider giving the text of an element of type E.
 */
public interface ILabelProvider2<E> {
    /**
     * A null text shows as empty in MultiLabelProvider cells.
     */
    String getText(E element);
}
