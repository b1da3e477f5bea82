package com.welvitro.scm;

/**
 * A set of local changes to upload as one changelist.
 */
public class ScmChangeset {
}
