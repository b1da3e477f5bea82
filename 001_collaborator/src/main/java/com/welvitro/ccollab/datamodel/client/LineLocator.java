package com.welvitro.ccollab.datamodel.client;

/**
 * A line of a text file. Line numbers start at 1.
 */
public final class LineLocator extends AbstractLocator {
    private final int lineNumber;

    /**
     * @param lineNumber the line, 1 for the first one
     */
    public LineLocator(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * @return the line, 1 for the first one
     */
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.LINE;
    }

    @Override
    protected int compareSameClass(ILocator other) {
        // Integer.compare avoids the overflow that subtraction would cause with very large or
        // negative line numbers.
        return Integer.compare(lineNumber, ((LineLocator) other).lineNumber);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LineLocator && ((LineLocator) obj).lineNumber == lineNumber;
    }

    @Override
    public int hashCode() {
        return 31 * LocatorType.LINE.ordinal() + lineNumber;
    }

    @Override
    public String toString() {
        return "Line " + lineNumber;
    }
}
