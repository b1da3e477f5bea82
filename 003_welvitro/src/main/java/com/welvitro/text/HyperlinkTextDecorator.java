package com.welvitro.text;

import java.util.regex.Pattern;

/**
 * The patterns by which plain text is decorated with hyperlinks.
 */
public final class HyperlinkTextDecorator {
    /**
     * Finds a web address or an e-mail address in text. Group 1 holds a URL (with an http, https,
     * ftp or file scheme), group 2 an e-mail address; exactly one of them matches. Punctuation that
     * ends a sentence is not taken into a URL.
     */
    public static final Pattern EMAIL_OR_URL_PATTERN = Pattern.compile(
            "((?:https?|ftp|file)://[^\\s<>\"]*[^\\s<>\".,;:!?'()\\[\\]{}])"
                    + "|(?<![\\w.%+-])([\\w.%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,})\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * The class holds only the pattern and is never instantiated.
     */
    private HyperlinkTextDecorator() {
    }
}
