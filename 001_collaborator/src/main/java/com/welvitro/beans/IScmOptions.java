package com.welvitro.beans;

import java.io.File;

/**
 * Which SCM to use, and where the working copy is.
 */
public interface IScmOptions {
    /**
     * Set from the configuration key "scm". It may be null.
     */
    String getScm();

    File getCurrentDirectory();
}
