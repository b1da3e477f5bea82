package com.welvitro.scm.impl.git;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;

import java.io.File;

/**
 * A git working copy.
 */
public class GitClientConfiguration implements IScmClientConfiguration {
    private final File root;

    public GitClientConfiguration(File root) {
        this.root = root;
    }

    /**
     * @return the top folder of the working copy
     */
    public File getRoot() {
        return root;
    }

    public IScmSystem getScmSystem() {
        return GitSystem.INSTANCE;
    }
}
