/*
 * Converts a line diff from VersionDiffUtils into Eclipse compare range differences for a two-way
 * merge viewer. findRanges diffs with the whitespace and sequence-number preferences, then walks
 * the diffs in order. For each diff it emits the unchanged gap before it and then the diff itself,
 * and it ends with an unchanged tail. getRangeDifferenceChangeKind maps each diff to a framework
 * kind.
 */
package com.welvitro.collaborator.ui.review.compare;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.collaborator.preferences.PrefsHelper;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This thing works only for two-way comparisons; three-way input is rejected
 */

public class SBDocumentMerger extends ExtensibleDocumentMerger {

    private static final RangeDifference[] EMPTY_RANGE_DIFFERENCE_ARRAY = new RangeDifference[0];

    public SBDocumentMerger(DocumentMerger.IDocumentMergerInput input) {
        super(input);
    }

    @Override
    protected RangeDifference[] findRanges(IProgressMonitor pm, String[] ancestorLines, String[] leftLines, String[] rightLines) {
        // Two-way input arrives with an empty ancestor array; any ancestor line fails fast with
        // IllegalArgumentException.
        Preconditions.checkArgument(ancestorLines.length == 0, "Three-way diff not supported");

        boolean isIgnoreWhitespace = PrefsHelper.getPrefs().getIgnoreWhiteSpaceInEclipseEditor();
        boolean isIngoreSequenceNumber = PrefsHelper.getPrefs().getIgnoreSequenceNumberInEclipseEditor();
        // Right lines go in as the previous version and left lines as the current one, so prev
        // indices below are right-side and curr indices left-side.
        com.welvitro.diffs.Diff[] diffs = VersionDiffUtils.computeDifferences(rightLines,
                leftLines,
                isIgnoreWhitespace,
                false, isIngoreSequenceNumber);

        // Cursors marking the first line on each side not yet covered by an emitted range.
        int leftIdx = 0;
        int rightIdx = 0;

        List<RangeDifference> ranges = Lists.newArrayListWithCapacity(diffs.length);


        for (com.welvitro.diffs.Diff diff : diffs) {
            // account for unchanged range before this diff
            if (diff.currStartIdx > leftIdx && diff.prevStartIdx > rightIdx) {
                // A gap is emitted only when both sides have lines before the diff; both gaps must
                // be equal, which the assert checks when assertions are enabled.
                int length = diff.prevStartIdx - rightIdx;
                assert diff.currStartIdx - leftIdx == length;
                // The right range is passed before the left one, the same order used for every
                // range built here.
                ranges.add(new ConcreteRangeDifference(RangeDifference.NOCHANGE, rightIdx, length, leftIdx, length));
            }

            //add the range difference for this change
            ranges.add(new ConcreteRangeDifference(getRangeDifferenceChangeKind(diff), diff.prevStartIdx, diff.prevCount, diff.currStartIdx, diff.currCount));

            //re-calculate range pointers
            leftIdx = diff.currStartIdx + diff.currCount;
            rightIdx = diff.prevStartIdx + diff.prevCount;
        }

        //check if there is a missing part of unchanged range
        if (leftIdx < leftLines.length || rightIdx < rightLines.length) {
            int length = rightLines.length - rightIdx;
            assert leftLines.length - leftIdx == length;
            ranges.add(new ConcreteRangeDifference(RangeDifference.NOCHANGE, rightIdx, length, leftIdx, length));
        }

        return ranges.toArray(EMPTY_RANGE_DIFFERENCE_ARRAY);
    }

    private boolean isIgnoreWhitespace() {
        return (Boolean) ObjectUtils.defaultIfNull(getCompareConfiguration().getProperty(CompareConfiguration.IGNORE_WHITESPACE), false);
    }

    /**
     * Deletions become RIGHT, insertions LEFT and modifications CHANGE; a diff passing none of the
     * three checks throws.
     */
    static int getRangeDifferenceChangeKind(com.welvitro.diffs.Diff diff) {
        if (diff.isDeletion()) {
            return RangeDifference.RIGHT;
        } else if (diff.isInsertion()) {
            return RangeDifference.LEFT;
        } else if (diff.isModification()) {
            return RangeDifference.CHANGE;
        }
        throw new RuntimeException("Unrecognized diff type");
    }
}
