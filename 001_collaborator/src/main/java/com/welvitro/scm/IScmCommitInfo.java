package com.welvitro.scm;

import java.util.Date;

/**
 * Who committed a change, when, and with what comment.
 */
public interface IScmCommitInfo {
    /**
     * The state of a file in the working copy, as its SCM sees it.
     */
    enum State {
        /** Known to the SCM and not changed, or changed in place. */
        CONTROLLED,
        /** Not known to the SCM. */
        UNCONTROLLED,
        /** The SCM could not tell. */
        UNKNOWN,
        /** Was in the review changed, and is now back at its base version. */
        REVERTED,
        /** To be added to the SCM. */
        ADDING,
        /** To be deleted from the SCM. */
        DELETING,
        /** Changed by merging another branch into it. */
        INTEGRATING,
        /** To be copied from another path. */
        BRANCHING
    }

    /**
     * The author's name as the SCM records it; git commits give the author (%an), not the
     * committer. Unlike comment and date, no null case is documented.
     */
    String getAuthor();

    /**
     * @return the commit comment; null when there is none
     */
    String getComment();

    /**
     * @return when it was committed; null when not known
     */
    Date getDate();
}
