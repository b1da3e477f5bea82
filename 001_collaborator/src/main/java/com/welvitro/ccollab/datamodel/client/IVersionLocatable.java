package com.welvitro.ccollab.datamodel.client;

/**
 * Something attached to a place in a file version, which a conversation context can turn into a
 * locator.
 */
public interface IVersionLocatable {
}
