package com.welvitro.diffs;

/**
 * One difference between a previous and a current list of lines: the lines
 * {@code prevStartIdx .. prevStartIdx + prevCount - 1} of the previous list are replaced by the
 * lines {@code currStartIdx .. currStartIdx + currCount - 1} of the current one. Indexes start at
 * 0; a count of 0 marks the place where lines were inserted or deleted.
 */
public class Diff {
    public final int prevStartIdx;
    public final int prevCount;
    public final int currStartIdx;
    public final int currCount;

    /**
     * Counts are not checked: Diff(3, 0, 3, 0) is neither an insertion, a deletion nor a
     * modification.
     */
    public Diff(int prevStartIdx, int prevCount, int currStartIdx, int currCount) {
        this.prevStartIdx = prevStartIdx;
        this.prevCount = prevCount;
        this.currStartIdx = currStartIdx;
        this.currCount = currCount;
    }

    /**
     * @return whether lines of the previous list were removed and none put in their place
     */
    public boolean isDeletion() {
        return prevCount > 0 && currCount == 0;
    }

    /**
     * @return whether lines were added to the current list where the previous one had none
     */
    public boolean isInsertion() {
        return prevCount == 0 && currCount > 0;
    }

    /**
     * @return whether lines of the previous list were replaced by other lines
     */
    public boolean isModification() {
        return prevCount > 0 && currCount > 0;
    }

    @Override
    public String toString() {
        // Diff(3, 2, 3, 0) prints "prev 3+2 -> curr 3+0".
        return "prev " + prevStartIdx + "+" + prevCount + " -> curr " + currStartIdx + "+" + currCount;
    }
}
