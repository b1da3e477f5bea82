/*
 * Holds a commit's author, comment and date as given to the constructor and returns them as they
 * are. GitClientConfiguration.log builds one for each commit it parses.
 */
package com.welvitro.scm;

import java.util.Date;

/**
 * A commit's author, comment and date as read from the SCM.
 */
public class ScmCommitInfo implements IScmCommitInfo {
    private final String author;
    private final String comment;
    /**
     * Comment and date may be null, and the getters pass null through.
     */
    private final Date date;

    public ScmCommitInfo(String author, String comment, Date date) {
        this.author = author;
        this.comment = comment;
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }
}
