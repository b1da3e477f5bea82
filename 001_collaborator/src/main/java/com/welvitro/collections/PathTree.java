package com.welvitro.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree of '/'-separated paths, each with a value. Every path segment is a node: the segments
 * that other segments follow are branches, and a path's last segment is a leaf holding the
 * path's value. Adding "src/a/X.java" and "src/b/Y.java" to an empty tree gives the branch "src"
 * with the branches "a" and "b", whose leaves are "X.java" and "Y.java".
 *
 * @param <T> the type of the values
 */
public class PathTree<T> {
    /**
     * How {@link PathTree#getChildren(ChildrenStyle, char)} presents the nodes under a node.
     */
    public enum ChildrenStyle {
        /**
         * Every leaf under the node, named by its path from the node: "a/b/X.java".
         */
        FLAT("Flat"),
        /**
         * The node's own children, a chain of branches that each have one branch under them and
         * nothing else shown as the one branch at its end, named by the chain: "a/b".
         */
        COMPRESSED_TREE("Tree");

        /** The style's name for people. */
        public final String displayName;

        private ChildrenStyle(String displayName) {
            this.displayName = displayName;
        }
    }

    private static final char PATH_SEPARATOR = '/';

    /**
     * The value is not final: adding the same path again replaces the value that was there.
     */
    private T value;
    /**
     * Insertion order is kept here, and the maps getChildren returns follow it.
     */
    private final Map<String, PathTree<T>> children = new LinkedHashMap<String, PathTree<T>>();

    /**
     * @param value the value of the node; null for a root or a branch
     */
    public PathTree(T value) {
        this.value = value;
    }

    /**
     * @return the value of the node, null for a branch that no path ends at
     */
    public T getValue() {
        return value;
    }

    /**
     * @return whether other nodes are under this one
     */
    public boolean isBranch() {
        return !children.isEmpty();
    }

    /**
     * Adds a '/'-separated path under this node, making the nodes of its segments that are not
     * there yet; the node of the last segment gets the value. Empty segments, as in "/a//b", are
     * skipped.
     */
    public void addPath(String path, T value) {
        PathTree<T> node = this;
        int start = 0;
        // For "a/b", the loop makes "a" (0..1) and then "b" (2..3), and stops once start passes
        // the length.
        while (start <= path.length()) {
            int end = path.indexOf(PATH_SEPARATOR, start);
            if (end < 0) {
                end = path.length();
            }
            // An empty segment, from a leading, doubled or trailing '/', makes no node.
            if (end > start) {
                node = node.child(path.substring(start, end));
            }
            start = end + 1;
        }
        // An empty path, or one that is only separators, sets this node's own value.
        node.value = value;
    }

    /**
     * Adds a URI as one leaf right under this node: the slashes of a URI do not make branches.
     */
    public void addUri(String uri, T value) {
        // The whole URI is one key, so adding the same URI again only replaces its value.
        child(uri).value = value;
    }

    private PathTree<T> child(String name) {
        PathTree<T> child = children.get(name);
        if (child == null) {
            child = new PathTree<T>(null);
            children.put(name, child);
        }
        return child;
    }

    /**
     * @param style how to present the nodes under this one
     * @param separator the character that joins segments in the names returned
     * @return the nodes under this one as the style presents them, by name, in the order they were
     *         added
     */
    public Map<String, PathTree<T>> getChildren(ChildrenStyle style, char separator) {
        Map<String, PathTree<T>> result = new LinkedHashMap<String, PathTree<T>>();
        if (style == ChildrenStyle.FLAT) {
            // FLAT lists leaves only: a node with both a value and children is descended into, and
            // its value is not listed.
            addLeaves(null, separator, result);
            return result;
        }
        for (Map.Entry<String, PathTree<T>> child : children.entrySet()) {
            StringBuilder name = new StringBuilder(child.getKey());
            PathTree<T> node = child.getValue();
            // With "src/main/java/X.java" alone, this gives {"src/main/java": java}. The chain
            // stops before the leaf, so "X.java" stays a child of java.
            while (node.value == null && node.children.size() == 1) {
                Map.Entry<String, PathTree<T>> only = node.children.entrySet().iterator().next();
                if (!only.getValue().isBranch()) {
                    break;
                }
                name.append(separator).append(only.getKey());
                node = only.getValue();
            }
            result.put(name.toString(), node);
        }
        return result;
    }

    private void addLeaves(String prefix, char separator, Map<String, PathTree<T>> leaves) {
        for (Map.Entry<String, PathTree<T>> child : children.entrySet()) {
            // Top-level leaves have no prefix. Deeper ones are joined with the separator, as in
            // "a/b/X.java".
            String name = prefix == null ? child.getKey() : prefix + separator + child.getKey();
            if (child.getValue().isBranch()) {
                child.getValue().addLeaves(name, separator, leaves);
            } else {
                leaves.put(name, child.getValue());
            }
        }
    }
}
