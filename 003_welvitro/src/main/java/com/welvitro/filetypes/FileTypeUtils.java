package com.welvitro.filetypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helpers for finding file names and other keywords in text.
 */
public class FileTypeUtils {
    /**
     * How many keywords one pattern holds at most, so that patterns stay small enough to match
     * quickly however many keywords there are.
     */
    private static final int KEYWORDS_PER_PATTERN = 200;

    private FileTypeUtils() {
    }

    /**
     * Compiles patterns that find the keywords as whole words in text: a match is neither preceded
     * nor followed by a keyword character, that is a letter, a digit, '_' or one of the extra
     * characters. With the keyword "foo.java", "see foo.java, line 3" matches but "myfoo.java"
     * does not. Where keywords overlap, the longest one matches.
     *
     * @param keywords the keywords, matched literally; empty ones are skipped
     * @param caseSensitive whether case must match
     * @param extraKeywordChars further characters that count as part of a word
     * @return the patterns, together finding every keyword; none when there are no keywords
     */
    public static Set<Pattern> compileKeywordPatterns(Set<String> keywords, boolean caseSensitive,
            String extraKeywordChars) {
        List<String> sorted = new ArrayList<String>();
        for (String keyword : keywords) {
            // An empty alternative would match at every word boundary.
            if (keyword != null && !keyword.isEmpty()) {
                sorted.add(keyword);
            }
        }
        // Longest first, because alternation takes the first alternative that fits, not the
        // longest. With "foo" and "foo.java", "foo" first would match inside "foo.java", since '.'
        // is not a keyword character. Ties go alphabetically, so the order is the same on every
        // run.
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Lengths are never negative, so the subtraction cannot overflow.
                return a.length() != b.length() ? b.length() - a.length() : a.compareTo(b);
            }
        });

        // \p{L} and \p{N} take letters and digits of any script, not only ASCII.
        StringBuilder wordChar = new StringBuilder("[\\p{L}\\p{N}_");
        if (extraKeywordChars != null) {
            for (char c : extraKeywordChars.toCharArray()) {
                // A backslash before any character but a letter or digit makes it literal.
                if (!Character.isLetterOrDigit(c)) {
                    wordChar.append('\\');
                }
                wordChar.append(c);
            }
        }
        wordChar.append(']');
        // Without UNICODE_CASE, CASE_INSENSITIVE folds only US-ASCII letters.
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        Set<Pattern> patterns = new LinkedHashSet<Pattern>();
        // Each pattern takes the next 200 keywords of the sorted list, e.g. 450 keywords give
        // patterns of 200, 200 and 50.
        for (int start = 0; start < sorted.size(); start += KEYWORDS_PER_PATTERN) {
            // The lookbehind is one character class, so its width is fixed, as Java lookbehind
            // requires.
            StringBuilder regex = new StringBuilder("(?<!").append(wordChar).append(")(?:");
            List<String> chunk = sorted.subList(start, Math.min(start + KEYWORDS_PER_PATTERN, sorted.size()));
            for (int i = 0; i < chunk.size(); i++) {
                if (i > 0) {
                    regex.append('|');
                }
                // Quoted so that '.', '+' and other regex characters in file names match
                // literally.
                regex.append(Pattern.quote(chunk.get(i)));
            }
            regex.append(")(?!").append(wordChar).append(')');
            patterns.add(Pattern.compile(regex.toString(), flags));
        }
        return patterns;
    }
}
