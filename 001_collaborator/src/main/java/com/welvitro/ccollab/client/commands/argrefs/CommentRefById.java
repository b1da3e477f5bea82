package com.welvitro.ccollab.client.commands.argrefs;

/**
 * Names a comment of a review by its id.
 */
public class CommentRefById {
    /**
     * Boxed, so it may be null; the redact command treats that as no comment.
     */
    private final Integer id;

    public CommentRefById(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return "comment " + id;
    }
}
