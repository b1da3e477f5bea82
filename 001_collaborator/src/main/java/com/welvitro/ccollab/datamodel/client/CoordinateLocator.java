package com.welvitro.ccollab.datamodel.client;

/**
 * A point on a page of an image or document, in image pixels from the top left corner. Pages
 * start at 1. Locators sort by page, then from top to bottom, then from left to right.
 */
public final class CoordinateLocator extends AbstractLocator {
    private final int page;
    private final int x;
    private final int y;
    private final int size;

    /**
     * @param page the page, 1 for the first one
     * @param size the extent of the marked area around the point; 0 for just the point
     */
    public CoordinateLocator(int page, int x, int y, int size) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    /**
     * @return the page, 1 for the first one
     */
    public int getPage() {
        return page;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * @return the extent of the marked area around the point; 0 for just the point
     */
    public int getSize() {
        return size;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.COORDINATE;
    }

    @Override
    protected int compareSameClass(ILocator other) {
        CoordinateLocator that = (CoordinateLocator) other;
        // The order is page, then y, then x, so locators sort top to bottom before left to right.
        // Size comes last so that compare gives 0 exactly when equals is true.
        int result = Integer.compare(page, that.page);
        if (result == 0) {
            result = Integer.compare(y, that.y);
        }
        if (result == 0) {
            result = Integer.compare(x, that.x);
        }
        if (result == 0) {
            result = Integer.compare(size, that.size);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CoordinateLocator)) {
            return false;
        }
        CoordinateLocator that = (CoordinateLocator) obj;
        return page == that.page && x == that.x && y == that.y && size == that.size;
    }

    @Override
    public int hashCode() {
        // Seeded with the type's ordinal, so hash values change if LocatorType is reordered.
        int result = LocatorType.COORDINATE.ordinal();
        result = 31 * result + page;
        result = 31 * result + x;
        result = 31 * result + y;
        return 31 * result + size;
    }

    @Override
    public String toString() {
        // Size is not printed, so locators differing only in size print alike.
        return "Page " + page + " (" + x + ", " + y + ")";
    }
}
