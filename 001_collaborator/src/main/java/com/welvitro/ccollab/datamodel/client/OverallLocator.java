package com.welvitro.ccollab.datamodel.client;

/**
 * The locator of the conversation about the review or file as a whole. There is one instance,
 * shared by all such conversations; it sorts before every other locator.
 */
public final class OverallLocator extends AbstractLocator {
    /**
     * The constructor is private, so this is the only instance and the inherited identity equals
     * is enough.
     */
    public static final OverallLocator INSTANCE = new OverallLocator();

    private OverallLocator() {
    }

    @Override
    public LocatorType getType() {
        return LocatorType.OVERALL;
    }

    @Override
    protected int compareSameClass(ILocator other) {
        // All overall locators are the one instance, so they are equal in sort order.
        return 0;
    }

    @Override
    public String toString() {
        return "Overall";
    }
}
