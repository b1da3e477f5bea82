package com.welvitro.ccollab.datamodel.diff;

import com.welvitro.diffs.Diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Line differences between two versions of a file: a shortest edit script (Myers' O(ND)
 * algorithm in linear space), so the lines the versions keep in common are a longest common
 * subsequence of them.
 */
public final class VersionDiffUtils {
    /** The columns of the sequence area at the start of a fixed-format (COBOL) line. */
    private static final int SEQUENCE_AREA_END = 6;
    /** Where the identification area of a fixed-format line starts. */
    private static final int IDENTIFICATION_AREA_START = 72;

    private static final Diff[] EMPTY_DIFF_ARRAY = new Diff[0];

    private VersionDiffUtils() {
    }

    /**
     * Computes how the current lines differ from the previous ones.
     *
     * @param ignoreWhitespace lines that differ only in whitespace are the same
     * @param ignoreCase lines that differ only in upper and lower case are the same
     * @param ignoreSequenceNumbers the sequence numbers of fixed-format source lines (columns 1-6,
     *            and from column 73 on, when they hold only digits) are left out of the comparison
     * @return the differences in the order of the lines, with at least one unchanged line between
     *         two of them; empty when the versions are the same
     */
    public static Diff[] computeDifferences(String[] prev, String[] curr, boolean ignoreWhitespace, boolean ignoreCase,
            boolean ignoreSequenceNumbers) {
        // Equal lines get equal numbers, so the search compares ints.
        Map<String, Integer> ids = new HashMap<String, Integer>();
        // Both versions share one map, so equal lines of the two versions get the same id.
        int[] a = toIds(prev, ids, ignoreWhitespace, ignoreCase, ignoreSequenceNumbers);
        int[] b = toIds(curr, ids, ignoreWhitespace, ignoreCase, ignoreSequenceNumbers);

        boolean[] deleted = new boolean[a.length];
        boolean[] inserted = new boolean[b.length];
        // The search only marks lines; the lines unmarked on both sides form the common
        // subsequence.
        new Search(a, b, deleted, inserted).compare(0, a.length, 0, b.length);

        // Runs of deleted and inserted lines that touch make one difference.
        List<Diff> diffs = new ArrayList<Diff>();
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            // Unmarked lines of the two sides pair up in order, since they are the same
            // subsequence.
            if (i < a.length && j < b.length && !deleted[i] && !inserted[j]) {
                i++;
                j++;
                continue;
            }
            int prevStart = i;
            int currStart = j;
            while (i < a.length && deleted[i]) {
                i++;
            }
            while (j < b.length && inserted[j]) {
                j++;
            }
            // Start and length on each side, one length zero for a pure insertion or deletion:
            // prev A,B,C against curr A,X,C gives (1, 1, 1, 1).
            diffs.add(new Diff(prevStart, i - prevStart, currStart, j - currStart));
        }
        return diffs.toArray(EMPTY_DIFF_ARRAY);
    }

    private static int[] toIds(String[] lines, Map<String, Integer> ids, boolean ignoreWhitespace, boolean ignoreCase,
            boolean ignoreSequenceNumbers) {
        int[] result = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // A null line compares like an empty one.
            String key = normalize(lines[i] == null ? "" : lines[i], ignoreWhitespace, ignoreCase, ignoreSequenceNumbers);
            Integer id = ids.get(key);
            if (id == null) {
                // Ids count up from 0 in the order the lines are first seen.
                id = Integer.valueOf(ids.size());
                ids.put(key, id);
            }
            result[i] = id.intValue();
        }
        return result;
    }

    private static String normalize(String line, boolean ignoreWhitespace, boolean ignoreCase, boolean ignoreSequenceNumbers) {
        if (ignoreSequenceNumbers) {
            // The end is cut first, so column 73 is still at index 72: an 80-column line ending in
            // eight digits keeps its first 72 characters.
            if (line.length() > IDENTIFICATION_AREA_START && isDigits(line.substring(IDENTIFICATION_AREA_START).trim())) {
                line = line.substring(0, IDENTIFICATION_AREA_START);
            }
            // Trimmed, so blanks and digits together count; an area of only blanks does not, and
            // the line stays whole.
            if (line.length() >= SEQUENCE_AREA_END && isDigits(line.substring(0, SEQUENCE_AREA_END).trim())) {
                line = line.substring(SEQUENCE_AREA_END);
            }
        }
        if (ignoreWhitespace) {
            StringBuilder text = new StringBuilder(line.length());
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (!Character.isWhitespace(c)) {
                    text.append(c);
                }
            }
            line = text.toString();
        }
        if (ignoreCase) {
            // Locale.ROOT keeps the folding the same under every default locale.
            line = line.toLowerCase(Locale.ROOT);
        }
        return line;
    }

    private static boolean isDigits(String text) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the lines of a shortest edit script: it splits the problem at the middle snake of an
     * optimal path and solves both halves, which keeps the memory linear.
     */
    private static final class Search {
        private final int[] a;
        private final int[] b;
        private final boolean[] deleted;
        private final boolean[] inserted;
        /** Furthest x on each diagonal k (index k + offset), searching forward. */
        private final int[] forward;
        /** Furthest x on each diagonal of the reversed sequences, searching backward. */
        private final int[] backward;
        private final int offset;

        /** The middle snake found by the last {@link #middleSnake}: from (x, y) to (u, v). */
        private int x;
        private int y;
        private int u;
        private int v;

        Search(int[] a, int[] b, boolean[] deleted, boolean[] inserted) {
            this.a = a;
            this.b = b;
            this.deleted = deleted;
            this.inserted = inserted;
            // Covers diagonals -offset..offset, one beyond the largest d: a 3-line and a 4-line
            // version give offset 5 and arrays of 11. Subranges are smaller, so these arrays serve
            // every call.
            offset = (a.length + b.length + 1) / 2 + 1;
            forward = new int[2 * offset + 1];
            backward = new int[2 * offset + 1];
        }

        void compare(int aLo, int aHi, int bLo, int bHi) {
            // Cutting the common prefix and suffix leaves ranges whose first and last lines
            // differ.
            while (aLo < aHi && bLo < bHi && a[aLo] == b[bLo]) {
                aLo++;
                bLo++;
            }
            while (aLo < aHi && bLo < bHi && a[aHi - 1] == b[bHi - 1]) {
                aHi--;
                bHi--;
            }
            if (aLo == aHi) {
                for (int j = bLo; j < bHi; j++) {
                    inserted[j] = true;
                }
                return;
            }
            if (bLo == bHi) {
                for (int i = aLo; i < aHi; i++) {
                    deleted[i] = true;
                }
                return;
            }
            // Both sides are left and their ends differ, so the edit distance is at least 2 and
            // both halves have a smaller one: the recursion ends.
            middleSnake(aLo, aHi, bLo, bHi);
            // The snake is relative to (aLo, bLo) and may be empty.
            int snakeStartX = aLo + x;
            int snakeStartY = bLo + y;
            int snakeEndX = aLo + u;
            int snakeEndY = bLo + v;
            compare(aLo, snakeStartX, bLo, snakeStartY);
            compare(snakeEndX, aHi, snakeEndY, bHi);
        }

        /**
         * Finds the snake in the middle of a shortest path through a[aLo..aHi) and b[bLo..bHi),
         * in coordinates relative to (aLo, bLo).
         */
        private void middleSnake(int aLo, int aHi, int bLo, int bHi) {
            final int n = aHi - aLo;
            final int m = bHi - bLo;
            final int delta = n - m;
            // With an odd delta the searches first overlap in the forward pass, with an even one
            // in the backward pass.
            final boolean odd = (delta & 1) != 0;
            final int max = (n + m + 1) / 2;
            // Seeds diagonal 1 so that round 0 starts diagonal 0 at x = 0.
            forward[offset + 1] = 0;
            backward[offset + 1] = 0;
            for (int d = 0; d <= max; d++) {
                for (int k = -d; k <= d; k += 2) {
                    // Step down from diagonal k+1 or right from k-1, whichever reaches further; at
                    // k = -d and k = d only one of them exists.
                    int xs = k == -d || (k != d && forward[offset + k - 1] < forward[offset + k + 1])
                            ? forward[offset + k + 1] : forward[offset + k - 1] + 1;
                    int ys = xs - k;
                    int xe = xs;
                    int ye = ys;
                    while (xe < n && ye < m && a[aLo + xe] == b[bLo + ye]) {
                        xe++;
                        ye++;
                    }
                    forward[offset + k] = xe;
                    // Backward diagonal kr is forward diagonal delta - k; only those the backward
                    // pass reached by round d - 1 are checked.
                    int kr = delta - k;
                    if (odd && kr >= -(d - 1) && kr <= d - 1 && xe + backward[offset + kr] >= n) {
                        x = xs;
                        y = ys;
                        u = xe;
                        v = ye;
                        return;
                    }
                }
                for (int kr = -d; kr <= d; kr += 2) {
                    int xs = kr == -d || (kr != d && backward[offset + kr - 1] < backward[offset + kr + 1])
                            ? backward[offset + kr + 1] : backward[offset + kr - 1] + 1;
                    int ys = xs - kr;
                    int xe = xs;
                    int ye = ys;
                    while (xe < n && ye < m && a[aHi - 1 - xe] == b[bHi - 1 - ye]) {
                        xe++;
                        ye++;
                    }
                    backward[offset + kr] = xe;
                    int k = delta - kr;
                    if (!odd && k >= -d && k <= d && xe + forward[offset + k] >= n) {
                        // Back in forward coordinates the snake runs from (n - xe, m - ye) to
                        // (n - xs, m - ys).
                        x = n - xe;
                        y = m - ye;
                        u = n - xs;
                        v = m - ys;
                        return;
                    }
                }
            }
            // Not reached for valid ranges: max rounds suffice for a path of n + m steps.
            throw new IllegalStateException("No middle snake found");
        }
    }
}
