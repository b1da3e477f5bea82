/*
 * SCM settings bean. ValidateBeanUtils fills its String and File properties by name, so keys named
 * scm or currentDirectory in the configuration set them.
 */
package com.welvitro.beans;

import java.io.File;

public class ScmOptions implements IScmOptions {
    private String scm;
    private File currentDirectory;

    public String getScm() {
        return scm;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    public void setCurrentDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
    }
}
