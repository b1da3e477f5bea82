package com.welvitro.ccollab.datamodel.client;

/**
 * A place in a file named by free text, for files without lines or pages. Locators sort by
 * label.
 */
public final class LabelLocator extends AbstractLocator {
    private final String label;

    public LabelLocator(String label) {
        // A null label is stored as "", so equals, hashCode and compareTo never see null.
        this.label = label == null ? "" : label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.LABEL;
    }

    @Override
    protected int compareSameClass(ILocator other) {
        // The cast holds because AbstractLocator calls this only for locators of the same class.
        // Labels compare by String order, so "B" sorts before "a".
        return label.compareTo(((LabelLocator) other).label);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LabelLocator && ((LabelLocator) obj).label.equals(label);
    }

    @Override
    public int hashCode() {
        // The ordinal keeps label and line hashes apart in most cases; the label "x" gives 31*3 +
        // "x".hashCode().
        return 31 * LocatorType.LABEL.ordinal() + label.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
