package com.welvitro.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

/**
 * Layout data holding alignment, span, size limits and grab flags for a cell.
 */
public final class TableWrapData2 {
    /**
     * Alignment constant:  Control is aligned to the left
     */
    public static final int LEFT = 1 << 1;
    /**
     * Each constant is a distinct bit, yet the constructors accept exactly one value per axis, not
     * combinations.
     */
    public static final int CENTER = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int TOP = 1 << 4;
    public static final int MIDDLE = 1 << 5;
    public static final int BOTTOM = 1 << 6;
    public static final int FILL = 1 << 7;
    public static final int FILL_GRAB = 1 << 8;

    public int align;
    public int colspan;
    public int rowspan;
    public int valign;
    public int indent;
    public int maxWidth;
    public int maxHeight;
    public int heightHint;
    public boolean grabHorizontal;
    public boolean grabVertical;
    public boolean exclude;

    /**
     * These package-private fields hold values that are set outside this class.
     */
    int childIndex;
    boolean isItemData;
    int compWidth;
    Point compSize;

    /**
     * Creates a default TableWrapData2 object.
     */
    public TableWrapData2() {
        this.align = LEFT;
        this.valign = TOP;
        this.colspan = 1;
        this.rowspan = 1;
        this.indent = 0;
        // A value of -1 means no limit or hint is set.
        this.maxWidth = -1;
        this.maxHeight = -1;
        this.heightHint = -1;
        this.grabHorizontal = false;
        this.grabVertical = false;
        this.isItemData = true;
        this.exclude = false;
    }

    /**
     * Constructor taking an horizontal alignment.
     * Valid values for the parameter are LEFT, CENTER, RIGHT, FILL or FILL_GRAB.
     *
     * @param align horizontal alignment
     */
    public TableWrapData2(int align) {
        this(align, TOP, 1, 1);
    }

    /**
     * Constructor taking an horizontal and vertical alignment.
     * Valid values for the horizontal alignment are LEFT, CENTER, RIGHT, FILL or FILL_GRAB.
     * Valid values for the vertical alignment are TOP, MIDDLE, BOTTOM, FILL or FILL_GRAB.
     *
     * @param align  horizontal alignment
     * @param valign vertical alignment
     */
    public TableWrapData2(int align, int valign) {
        this(align, valign, 1, 1);
    }

    /**
     * Constructor taking an horizontal and vertical alignment and the critical data for the number of columns and rows the cell will occupy.
     * Valid values for the horizontal alignment are LEFT, CENTER, RIGHT, FILL or FILL_GRAB.
     * Valid values for the vertical alignment are TOP, MIDDLE, BOTTOM, FILL or FILL_GRAB.
     *
     * @param align   horizontal alignment
     * @param valign  vertical alignment
     * @param rowspan number of rows
     * @param colspan number of columns
     */
    public TableWrapData2(int align, int valign, int rowspan, int colspan) {
        // Runs the default constructor first so that fields not set below keep their defaults.
        this();
        // SWT.error throws, so an invalid argument stops construction.
        if (align != LEFT && align != CENTER && align != RIGHT && align != FILL && align != FILL_GRAB)
            SWT.error(SWT.ERROR_INVALID_ARGUMENT, null, "align");
        if (valign != TOP && valign != MIDDLE && valign != BOTTOM && valign != FILL && valign != FILL_GRAB)
            SWT.error(SWT.ERROR_INVALID_ARGUMENT, null, "valign");
        if (rowspan < 1)
            SWT.error(SWT.ERROR_INVALID_ARGUMENT, null, "rowspan");
        if (colspan < 1)
            SWT.error(SWT.ERROR_INVALID_ARGUMENT, null, "colspan");
        // FILL_GRAB is never stored as an alignment. It is turned into FILL plus the matching grab
        // flag.
        if (align == FILL_GRAB) {
            this.align = FILL;
            this.grabHorizontal = true;
        } else
            this.align = align;
        if (valign == FILL_GRAB) {
            this.valign = FILL;
            this.grabVertical = true;
        } else
            this.valign = valign;
        this.rowspan = rowspan;
        this.colspan = colspan;
    }
}
