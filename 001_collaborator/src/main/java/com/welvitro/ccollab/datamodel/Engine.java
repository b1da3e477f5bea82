package com.welvitro.ccollab.datamodel;

/**
 * A connection to a review server, as handed to a client interface that opens reviews.
 */
public class Engine {
}
