package com.welvitro.ccollab.datamodel.client;

/**
 * Where in a review or file a conversation is attached. Locators sort by kind first (see
 * {@link LocatorType}), then by position within that kind.
 */
public interface ILocator extends Comparable<ILocator> {
    /**
     * The kind decides the sort first, so any LINE locator sorts before any COORDINATE one.
     */
    LocatorType getType();
}
