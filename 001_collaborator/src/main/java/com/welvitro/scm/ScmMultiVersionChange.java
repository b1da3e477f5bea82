package com.welvitro.scm;

/**
 * A change that spans several versions of its files.
 */
public class ScmMultiVersionChange {
}
