package com.welvitro.collaborator.ui.review.compare;

import org.eclipse.compare.rangedifferencer.RangeDifference;

/**
 * A two-way range difference made from a computed line diff; RangeDifference itself can only be
 * built by its subclasses.
 */
public class ConcreteRangeDifference extends RangeDifference {
    public ConcreteRangeDifference(int kind, int rightStart, int rightLength, int leftStart, int leftLength) {
        // The arguments go right before left, in the order RangeDifference's own constructor takes
        // them.
        super(kind, rightStart, rightLength, leftStart, leftLength);
    }
}
