package com.welvitro.collaborator.ui.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Finds the links (anchor elements with an address) in a piece of HTML, such as the text of a
 * link to a remote system.
 */
public class HTMLParser {
    /** An anchor: its attributes, then its content up to the closing tag. */
    private static final Pattern ANCHOR = Pattern.compile("<a(\\s[^>]*)?>(.*?)</a\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The href attribute, its value in double quotes, single quotes or none. */
    private static final Pattern HREF = Pattern.compile("\\shref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Any tag inside a link's content. Tags are removed so that only the text is kept.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /**
     * A link of the HTML: the address it points at, and the text it shows.
     */
    public static class HTMLLinkElement {
        private final String linkAddress;
        private final String linkElement;

        HTMLLinkElement(String linkAddress, String linkElement) {
            this.linkAddress = linkAddress;
            this.linkElement = linkElement;
        }

        /**
         * @return the address the link points at
         */
        public String getLinkAddress() {
            return linkAddress;
        }

        /**
         * @return the text the link shows, without markup; its address if it shows none
         */
        public String getLinkElement() {
            return linkElement;
        }
    }

    /**
     * Finds the anchors that have an href attribute. In
     * {@code see <a href="http://x/1">bug <b>1</b></a>} that is one link to "http://x/1" showing
     * "bug 1". Character references such as "&amp;amp;" are decoded in both.
     *
     * @param html the HTML; null for none
     * @return the links, in the order they appear
     */
    public ArrayList<HTMLLinkElement> extractHTMLLinks(String html) {
        ArrayList<HTMLLinkElement> links = new ArrayList<HTMLLinkElement>();
        if (html == null) {
            return links;
        }
        Matcher anchor = ANCHOR.matcher(html);
        while (anchor.find()) {
            // An anchor with no attributes has no group 1. The empty string then finds no href,
            // and the anchor is skipped.
            Matcher href = HREF.matcher(StringUtils.defaultString(anchor.group(1)));
            if (!href.find()) {
                continue;
            }
            // Just one group matched, by the quoting used: href="a b" fills group 1, href='a'
            // group 2, href=a group 3.
            String address = href.group(1) != null ? href.group(1)
                    : href.group(2) != null ? href.group(2) : href.group(3);
            address = StringEscapeUtils.unescapeHtml(address.trim());
            // Tags are removed before references are decoded, so "&lt;b&gt;" is kept as the text
            // "<b>" rather than dropped as a tag.
            String text = StringEscapeUtils.unescapeHtml(TAG.matcher(anchor.group(2)).replaceAll(""));
            // Runs of whitespace become one space and the ends are trimmed, so "bug\n   1 " shows
            // as "bug 1".
            text = StringUtils.normalizeSpace(text);
            // Content that is only markup or spaces, such as an image, shows the address instead.
            links.add(new HTMLLinkElement(address, StringUtils.isEmpty(text) ? address : text));
        }
        return links;
    }
}
