package com.welvitro.swt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.ILayoutExtension;
import org.eclipse.ui.forms.widgets.SizeCache;

/**
 * A table layout whose rows wrap to the width they are given, like an HTML table: the children,
 * laid out with TableWrapData2, fill the cells of numColumns columns row by row. Each column gets
 * between its children's minimum and preferred widths, spare width goes to the columns whose
 * children grab it, and the height of a row follows from the heights its children need at their
 * column widths. Being an ILayoutExtension, it wraps correctly inside forms.
 */
public class TableWrapLayout2 extends Layout implements ILayoutExtension {
    /**
     * The margins and the vertical spacing, in pixels, that have no public field.
     */
    private static final int LEFT_MARGIN = 5;
    private static final int TOP_MARGIN = 5;
    private static final int BOTTOM_MARGIN = 5;
    private static final int VERTICAL_SPACING = 5;

    /**
     * Values below 1 are treated as 1.
     */
    public int numColumns = 1;
    /**
     * Also the gap between adjacent columns.
     */
    public int horizontalSpacing = 5;
    public int rightMargin = 5;

    /**
     * The size caches of the children laid out last, kept until they leave the composite.
     */
    private final Map<Control, SizeCache> sizeCaches = new HashMap<Control, SizeCache>();

    public TableWrapLayout2() {
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        // Built anew on every call; children's sizes are reused from their caches unless
        // flushCache is set.
        Table table = new Table(composite, flushCache);
        int width;
        int[] widths;
        if (wHint == SWT.DEFAULT) {
            // No width hint: every column at its preferred width. E.g. two columns preferring 100
            // and 60 with default margins and spacing give 160 + 5 + 5 + 5 = 175.
            widths = table.colMax.clone();
            width = sum(widths) + table.horizontalOverhead();
        } else {
            // The hint includes margins and spacing, so they come off before the columns share it.
            widths = table.columnWidths(wHint - table.horizontalOverhead());
            width = wHint;
        }
        // A height hint is returned as given, without measuring the rows.
        int height = hHint;
        if (hHint == SWT.DEFAULT) {
            // Heights follow from the widths because children wrap to them.
            int[] heights = table.rowHeights(widths);
            height = sum(heights) + table.verticalOverhead();
        }
        return new Point(width, height);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Table table = new Table(composite, flushCache);
        Rectangle area = composite.getClientArea();
        // Below the columns' minimums they keep their minimum widths and reach past the client
        // area.
        int[] widths = table.columnWidths(area.width - table.horizontalOverhead());
        int[] heights = table.rowHeights(widths);
        // Rows that need more than the area keep their heights; nothing is taken from them.
        int spareHeight = area.height - sum(heights) - table.verticalOverhead();
        if (spareHeight > 0) {
            // Spare height goes to the rows whose children grab it, if any.
            distribute(spareHeight, heights, 0, heights.length, table.rowGrab, true);
        }

        // E.g. widths 100 and 60, spacing 5, area.x 0: columns start at 5 and 110.
        int[] columnX = new int[widths.length];
        int x = area.x + LEFT_MARGIN;
        for (int c = 0; c < widths.length; c++) {
            columnX[c] = x;
            x += widths[c] + horizontalSpacing;
        }
        int[] rowY = new int[heights.length];
        int y = area.y + TOP_MARGIN;
        for (int r = 0; r < heights.length; r++) {
            rowY[r] = y;
            y += heights[r] + VERTICAL_SPACING;
        }

        for (Cell cell : table.cells) {
            TableWrapData2 data = cell.data;
            int cellWidth = spanLength(widths, cell.column, cell.colspan, horizontalSpacing);
            int cellHeight = spanLength(heights, cell.row, cell.rowspan, VERTICAL_SPACING);
            int controlWidth = cell.width;
            int controlHeight = cell.height;
            // Only FILL stretches a child to the cell height, capped by maxHeight; other children
            // keep the height measured for them.
            if (data.valign == TableWrapData2.FILL) {
                controlHeight = data.maxHeight == -1 ? cellHeight : Math.min(cellHeight, data.maxHeight);
            }
            // A FILL child already has the full cell width, so its space is 0; a negative space
            // never moves a child left of its indent.
            int space = cellWidth - data.indent - controlWidth;
            int controlX = columnX[cell.column] + data.indent;
            if (data.align == TableWrapData2.CENTER) {
                controlX += Math.max(0, space / 2);
            } else if (data.align == TableWrapData2.RIGHT) {
                controlX += Math.max(0, space);
            }
            int controlY = rowY[cell.row];
            if (data.valign == TableWrapData2.MIDDLE) {
                // E.g. a cell 50 high and a child 20 high: the child starts 15 down.
                controlY += Math.max(0, (cellHeight - controlHeight) / 2);
            } else if (data.valign == TableWrapData2.BOTTOM) {
                controlY += Math.max(0, cellHeight - controlHeight);
            }
            cell.sizeCache.setBounds(controlX, controlY, controlWidth, controlHeight);
        }
    }

    @Override
    protected boolean flushCache(Control control) {
        // Only the cache this layout holds for the child is flushed; a child with none is reported
        // flushed anyway.
        SizeCache cache = sizeCaches.get(control);
        if (cache != null) {
            cache.flush();
        }
        return true;
    }

    public int computeMinimumWidth(Composite parent, boolean changed) {
        // changed flushes every child's cached sizes.
        Table table = new Table(parent, changed);
        return sum(table.colMin) + table.horizontalOverhead();
    }

    public int computeMaximumWidth(Composite parent, boolean changed) {
        Table table = new Table(parent, changed);
        return sum(table.colMax) + table.horizontalOverhead();
    }

    private SizeCache getSizeCache(Control control, boolean flush) {
        SizeCache cache = sizeCaches.get(control);
        if (cache == null) {
            // A new cache holds nothing, so it needs no flush.
            cache = new SizeCache(control);
            sizeCaches.put(control, cache);
        } else if (flush) {
            cache.flush();
        }
        return cache;
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int value : values) {
            total += value;
        }
        return total;
    }

    /**
     * The length of count consecutive columns (or rows) from start, with the spacing between them.
     */
    private static int spanLength(int[] lengths, int start, int count, int spacing) {
        int length = 0;
        for (int i = start; i < start + count; i++) {
            length += lengths[i];
        }
        // count must be at least 1 and start + count within the array. E.g. lengths 100, 60, 40,
        // start 0, count 2, spacing 5: 165.
        return length + (count - 1) * spacing;
    }

    /**
     * Adds extra to the count lengths from start: spread over those that grab or, unless
     * onlyGrabbing, over all of them when none does; the remainder goes to the last receiver.
     */
    private static void distribute(int extra, int[] lengths, int start, int count, boolean[] grab,
            boolean onlyGrabbing) {
        // Zero or negative extra changes nothing, so a span that already fits stays as is.
        if (count <= 0 || extra <= 0) {
            return;
        }
        List<Integer> receivers = new ArrayList<Integer>();
        for (int i = start; i < start + count; i++) {
            if (grab[i]) {
                receivers.add(i);
            }
        }
        if (receivers.isEmpty()) {
            if (onlyGrabbing) {
                return;
            }
            for (int i = start; i < start + count; i++) {
                receivers.add(i);
            }
        }
        // E.g. extra 10 over 3 receivers: 3, 3 and 4.
        int share = extra / receivers.size();
        for (Integer receiver : receivers) {
            lengths[receiver] += share;
        }
        lengths[receivers.get(receivers.size() - 1)] += extra - share * receivers.size();
    }

    /**
     * A child and the cell it occupies.
     */
    private static final class Cell {
        Control control;
        TableWrapData2 data;
        SizeCache sizeCache;
        int row;
        int column;
        int colspan;
        int rowspan;
        /**
         * The width (with indent) the child needs at least and would like.
         */
        int minWidth;
        int maxWidth;
        /**
         * The size of the child at the column widths last computed.
         */
        int width;
        int height;
    }

    /**
     * The children of a composite placed in the rows and columns of the table, with the width
     * limits of the columns.
     */
    private final class Table {
        final List<Cell> cells = new ArrayList<Cell>();
        final int columns;
        int rows;
        final int[] colMin;
        final int[] colMax;
        final boolean[] colGrab;
        boolean[] rowGrab;

        Table(Composite composite, boolean flush) {
            // At least one column, so a zero or negative numColumns still lays out.
            columns = Math.max(1, numColumns);
            colMin = new int[columns];
            colMax = new int[columns];
            colGrab = new boolean[columns];
            // Placing must come first: measuring reads the placed cells.
            place(composite, flush);
            measureColumns();
        }

        int horizontalOverhead() {
            return LEFT_MARGIN + rightMargin + (columns - 1) * horizontalSpacing;
        }

        int verticalOverhead() {
            // With no rows only the margins remain.
            return TOP_MARGIN + BOTTOM_MARGIN + Math.max(0, rows - 1) * VERTICAL_SPACING;
        }

        /**
         * Puts each child that is not excluded in the first free cell, row by row, where its
         * column and row spans fit.
         */
        private void place(Composite composite, boolean flush) {
            // One array per row, added as children or their row spans reach down.
            List<boolean[]> occupied = new ArrayList<boolean[]>();
            Map<Control, SizeCache> liveCaches = new HashMap<Control, SizeCache>();
            int row = 0;
            int column = 0;
            int childIndex = 0;
            for (Control child : composite.getChildren()) {
                TableWrapData2 data = getData(child);
                if (data.exclude) {
                    continue;
                }
                Cell cell = new Cell();
                cell.control = child;
                cell.data = data;
                cell.sizeCache = getSizeCache(child, flush);
                liveCaches.put(child, cell.sizeCache);
                // Colspan is kept within 1 and the column count so every child fits in a row.
                cell.colspan = Math.min(Math.max(1, data.colspan), columns);
                cell.rowspan = Math.max(1, data.rowspan);
                // Moves right until the span fits and is free, else starts the next row; it ends
                // because rows not yet occupied are always free.
                while (true) {
                    if (column + cell.colspan > columns) {
                        row++;
                        column = 0;
                    } else if (isFree(occupied, row, column, cell.rowspan, cell.colspan)) {
                        break;
                    } else {
                        column++;
                    }
                }
                for (int r = row; r < row + cell.rowspan; r++) {
                    while (occupied.size() <= r) {
                        occupied.add(new boolean[columns]);
                    }
                    for (int c = column; c < column + cell.colspan; c++) {
                        occupied.get(r)[c] = true;
                    }
                }
                cell.row = row;
                cell.column = column;
                // Counts placed children only; excluded ones get no index.
                data.childIndex = childIndex++;
                cells.add(cell);
                // The next child searches from just after this one; free cells in earlier rows are
                // not revisited.
                column += cell.colspan;
            }
            // Includes rows reached only through a row span.
            rows = occupied.size();
            rowGrab = new boolean[rows];
            // Children that left the composite drop their caches.
            for (Iterator<Control> it = sizeCaches.keySet().iterator(); it.hasNext();) {
                if (!liveCaches.containsKey(it.next())) {
                    it.remove();
                }
            }
            for (Cell cell : cells) {
                if (cell.data.grabVertical) {
                    // A vertically grabbing child makes the last row it spans grab.
                    rowGrab[cell.row + cell.rowspan - 1] = true;
                }
            }
        }

        private boolean isFree(List<boolean[]> occupied, int row, int column, int rowspan, int colspan) {
            // Rows past the end of occupied count as free.
            for (int r = row; r < row + rowspan && r < occupied.size(); r++) {
                for (int c = column; c < column + colspan; c++) {
                    if (occupied.get(r)[c]) {
                        return false;
                    }
                }
            }
            return true;
        }

        private TableWrapData2 getData(Control child) {
            Object layoutData = child.getLayoutData();
            if (layoutData instanceof TableWrapData2) {
                return (TableWrapData2) layoutData;
            }
            // A child without TableWrapData2 is laid out with the defaults.
            TableWrapData2 data = new TableWrapData2();
            // A new data object each time, so what is written to it here does not persist.
            data.isItemData = false;
            return data;
        }

        /**
         * The minimum and preferred widths of the columns: first from the children in a single
         * column, then widened where children spanning several columns need more.
         */
        private void measureColumns() {
            for (Cell cell : cells) {
                TableWrapData2 data = cell.data;
                int min = cell.sizeCache.computeMinimumWidth();
                // The preferred width is never below the minimum.
                int max = Math.max(min, cell.sizeCache.computeMaximumWidth());
                // maxWidth caps both before the indent is added.
                if (data.maxWidth != -1) {
                    min = Math.min(min, data.maxWidth);
                    max = Math.min(max, data.maxWidth);
                }
                cell.minWidth = min + data.indent;
                cell.maxWidth = max + data.indent;
                data.compWidth = max;
                // Single-column children set the columns first, so spanning children only add what
                // the columns lack.
                if (cell.colspan == 1) {
                    colMin[cell.column] = Math.max(colMin[cell.column], cell.minWidth);
                    colMax[cell.column] = Math.max(colMax[cell.column], cell.maxWidth);
                    if (data.grabHorizontal) {
                        colGrab[cell.column] = true;
                    }
                }
            }
            for (Cell cell : cells) {
                if (cell.colspan == 1) {
                    continue;
                }
                // A grabbing spanning child marks only its last column, and only if none of its
                // columns grabs yet.
                if (cell.data.grabHorizontal && !anyGrab(cell.column, cell.colspan)) {
                    colGrab[cell.column + cell.colspan - 1] = true;
                }
                int spannedMin = spanLength(colMin, cell.column, cell.colspan, horizontalSpacing);
                // E.g. a child needing 200 across columns of 80 and 60 with spacing 5: 55 more,
                // all to a grabbing column, or 27 and 28 when none grabs.
                distribute(cell.minWidth - spannedMin, colMin, cell.column, cell.colspan, colGrab, false);
                int spannedMax = spanLength(colMax, cell.column, cell.colspan, horizontalSpacing);
                distribute(cell.maxWidth - spannedMax, colMax, cell.column, cell.colspan, colGrab, false);
            }
            for (int c = 0; c < columns; c++) {
                // Spans may raise a minimum above the preferred width; the preferred width
                // follows.
                colMax[c] = Math.max(colMax[c], colMin[c]);
            }
        }

        private boolean anyGrab(int column, int colspan) {
            for (int c = column; c < column + colspan; c++) {
                if (colGrab[c]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The widths of the columns sharing the available width: their preferred widths plus the
         * spare width given to the grabbing columns when there is room; their minimum widths when
         * there is not; in between, each column gets its minimum plus a share of the available
         * width above the minimums in proportion to how much more it would like.
         */
        int[] columnWidths(int available) {
            int totalMin = sum(colMin);
            int totalMax = sum(colMax);
            int[] widths;
            if (available >= totalMax) {
                widths = colMax.clone();
                // With no grabbing column the spare width stays unused.
                distribute(available - totalMax, widths, 0, columns, colGrab, true);
            } else if (available <= totalMin) {
                // The total may then exceed what is available.
                widths = colMin.clone();
            } else {
                widths = new int[columns];
                // Long, so wanted * extra cannot overflow.
                long range = totalMax - totalMin;
                long extra = available - totalMin;
                int given = 0;
                int lastWanting = -1;
                for (int c = 0; c < columns; c++) {
                    int wanted = colMax[c] - colMin[c];
                    // E.g. minimums 50 and 50, preferred 150 and 50, available 150: range 100,
                    // extra 50, so widths 100 and 50.
                    int share = (int) (wanted * extra / range);
                    widths[c] = colMin[c] + share;
                    given += share;
                    if (wanted > 0) {
                        lastWanting = c;
                    }
                }
                if (lastWanting != -1) {
                    // Rounding leftovers go to the last column that wanted more, so the widths add
                    // up to exactly what is available.
                    widths[lastWanting] += (int) extra - given;
                }
            }
            return widths;
        }

        /**
         * The heights of the rows for the given column widths; also sizes each child for them.
         */
        int[] rowHeights(int[] widths) {
            int[] heights = new int[rows];
            for (Cell cell : cells) {
                TableWrapData2 data = cell.data;
                // The spanned width minus the indent, never negative.
                int available = Math.max(0, spanLength(widths, cell.column, cell.colspan, horizontalSpacing) - data.indent);
                // Unless FILL, a child gets no more than its preferred width.
                int width = data.align == TableWrapData2.FILL ? available
                        : Math.min(available, cell.maxWidth - data.indent);
                if (data.maxWidth != -1) {
                    width = Math.min(width, data.maxWidth);
                }
                // heightHint replaces measuring; maxHeight caps either.
                int height = data.heightHint != -1 ? data.heightHint
                        : cell.sizeCache.computeSize(width, SWT.DEFAULT).y;
                if (data.maxHeight != -1) {
                    height = Math.min(height, data.maxHeight);
                }
                // Kept for layout, which places children at these sizes.
                cell.width = width;
                cell.height = height;
                data.compSize = new Point(width, height);
                if (cell.rowspan == 1) {
                    // Single-row children first; spanning children then add what their rows lack,
                    // to grabbing rows or to all of them.
                    heights[cell.row] = Math.max(heights[cell.row], height);
                }
            }
            for (Cell cell : cells) {
                if (cell.rowspan > 1) {
                    int spanned = spanLength(heights, cell.row, cell.rowspan, VERTICAL_SPACING);
                    distribute(cell.height - spanned, heights, cell.row, cell.rowspan, rowGrab, false);
                }
            }
            return heights;
        }
    }
}
