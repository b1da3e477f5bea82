package com.welvitro.ccollab.datamodel;

/**
 * Describes one piece of metadata a review keeps: a custom field, by its title and the kind of
 * values it takes.
 */
public class MetaDataDescription {
    /**
     * The kinds of custom field; the wire names them "String", "StringBig", "Selection",
     * "TreeSelection" and "MultiSelection".
     */
    public enum Type {
        /** One line of text. */
        STRING,
        /** Several lines of text. */
        STRING_BIG,
        /** One item of a list. */
        SELECTION,
        /** One item of a tree, written as a '/'-separated path. */
        TREE_SELECTION,
        /** Any number of items of a list. */
        MULTI_SELECTION
    }

    private final String title;
    /**
     * Tells how a field's values are read, such as one '/'-separated path for TREE_SELECTION
     * against any number of items for MULTI_SELECTION.
     */
    private final Type type;

    public MetaDataDescription(String title, Type type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }
}
