package com.welvitro.ccollab.datamodel.client;

/**
 * Common ordering of the locator classes: by type, in the order of {@link LocatorType}, then by
 * the subclass's own order.
 */
abstract class AbstractLocator implements ILocator {

    @Override
    public final int compareTo(ILocator other) {
        // compareTo is final so every locator sorts by type first. Subclasses only order locators
        // of their own class.
        int byType = getType().compareTo(other.getType());
        if (byType != 0) {
            return byType;
        }
        // Sorting by class name keeps the ordering total when two classes report the same type.
        if (other.getClass() != getClass()) {
            // Same type from another implementation: order by class name so that the ordering
            // stays total and consistent.
            return getClass().getName().compareTo(other.getClass().getName());
        }
        return compareSameClass(other);
    }

    /**
     * @param other a locator of the same class as this one
     */
    protected abstract int compareSameClass(ILocator other);
}
