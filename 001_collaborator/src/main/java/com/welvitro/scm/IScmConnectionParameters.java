package com.welvitro.scm;

/**
 * Where the SCM that holds a working copy's files is, as the review server records it with the
 * files uploaded from there.
 */
public interface IScmConnectionParameters {
    /**
     * @return text that names the SCM and its repository to the user, such as "git: /work/project"
     */
    String getDisplayName();
}
