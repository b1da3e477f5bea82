package com.welvitro.util;

import com.google.common.base.Function;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public class Strings {
    private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");

    /** Puts the text in single quotes: "x" gives "'x'". */
    public static final Function<String, String> SINGLE_QUOTE_FUNCTION = new Function<String, String>() {
        public String apply(String text) {
            return "'" + text + "'";
        }
    };

    private Strings() {
    }

    /**
     * Replaces each {i} in the format with the i-th argument.
     */
    public static String substitute(String format, String[] args) {
        // Arguments are put in one after another, so "{1}" inside the text of argument 0 is itself
        // replaced by argument 1. Example: "{0} of {1}" with "3" and "5" gives "3 of 5".
        String result = format;
        for (int i = 0; i < args.length; i++) {
            result = StringUtils.replace(result, "{" + i + "}", args[i]);
        }
        return result;
    }

    public static String defaultIfBlank(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * @return the index of the first item equal to the value ignoring case, or -1
     */
    public static int indexOfCaseInsensitive(String[] items, String value) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Splits text at its line breaks ("\r\n", "\r" or "\n"). "a\r\nb\n" gives "a", "b" and "".
     *
     * @return the lines, without their line breaks; none for null
     */
    public static String[] breakIntoLines(String text) {
        if (text == null) {
            return new String[0];
        }
        // The limit -1 keeps trailing empty lines; "\r\n" is tried before "\r" so it counts as one
        // break. Empty text gives one empty line.
        return LINE_BREAK.split(text, -1);
    }

    /**
     * @return the text up to its first line break, without surrounding white space; null for null
     */
    public static String getFirstLine(String text) {
        if (text == null) {
            return null;
        }
        // The split always gives at least one element, so index 0 exists.
        return breakIntoLines(text)[0].trim();
    }

    /**
     * @return the text with every character that a regular expression treats specially escaped,
     *         so that a pattern made of it matches the text literally
     */
    public static String escapeForPattern(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '-' and '&' are escaped too, so the text is literal inside a character class as
            // well.
            if ("\\[](){}.*+?^$|-&".indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Encodes text for a part of a URL, in UTF-8; spaces become "%20".
     *
     * @return the encoded text; "" for null
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so this replacement
            // touches only spaces: "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }

    /**
     * @return whether the text holds anything but white space
     */
    public static boolean containsData(String text) {
        return StringUtils.isNotBlank(text);
    }

    /**
     * Joins the items as a sentence would list them: "a", "a and b", "a, b and c".
     *
     * @param toText how each item is written
     * @param or whether the last two are joined by "or" rather than "and"
     */
    public static <T> String joinHumanReadable(Collection<? extends T> items, Function<? super T, String> toText, boolean or) {
        StringBuilder text = new StringBuilder();
        Iterator<? extends T> itr = items.iterator();
        for (int i = 0; itr.hasNext(); i++) {
            // Each item is written once, before its separator is chosen.
            String item = toText.apply(itr.next());
            if (i > 0) {
                // hasNext after taking the item tells whether it is the last: "a", "b", "c" gives
                // "a, b and c". No items give "".
                text.append(itr.hasNext() ? ", " : or ? " or " : " and ");
            }
            text.append(item);
        }
        return text.toString();
    }

    /**
     * Splits text into tokens as a command line does: at white space, except within double or
     * single quotes, which are removed. "a \"b c\" 'd'" gives "a", "b c" and "d".
     */
    public static String[] parseStringTokens(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = null;
        char quote = 0;
        // Null text gives no tokens.
        for (char c : StringUtils.defaultString(text).toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                // Quotes start a token even when empty, so "" gives one empty token, and a"b c"
                // gives the single token ab c.
                if (token == null) {
                    token = new StringBuilder();
                }
            } else if (Character.isWhitespace(c)) {
                if (token != null) {
                    tokens.add(token.toString());
                    token = null;
                }
            } else {
                if (token == null) {
                    token = new StringBuilder();
                }
                token.append(c);
            }
        }
        // An unclosed quote keeps the rest of the text, white space included, in the last token.
        if (token != null) {
            tokens.add(token.toString());
        }
        return tokens.toArray(new String[tokens.size()]);
    }
}
