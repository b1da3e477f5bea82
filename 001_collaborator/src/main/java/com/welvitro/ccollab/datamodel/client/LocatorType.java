package com.welvitro.ccollab.datamodel.client;

/**
 * What a conversation is attached to. The order of the constants is the order in which locators
 * of different kinds sort.
 */
public enum LocatorType {
    /** The whole review or file. */
    OVERALL,
    /** A line of a text file. */
    LINE,
    /** A point on a page of an image or document. */
    COORDINATE,
    /** A place named by free text. */
    LABEL
}
