/*
 * Wraps a file under no version control, known by its absolute path: it always reports state
 * UNCONTROLLED, has no base revision or content, and belongs to the shared
 * NoneClientConfiguration.
 */
package com.welvitro.scm.impl.none;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file that no SCM controls, such as a supporting document: it has no base version and is known
 * by its name.
 */
public class UncontrolledCheckout implements IScmLocalCheckout {
    private final File file;

    public UncontrolledCheckout(File file) {
        // Made absolute once, so equals, hashCode and getLocalPath do not change with the working
        // directory later; a.txt taken in /work becomes /work/a.txt.
        this.file = file.getAbsoluteFile();
    }

    public IScmClientConfiguration getClientConfiguration() {
        return NoneClientConfiguration.INSTANCE;
    }

    public File getLocalPath() {
        return file;
    }

    public String getScmPath() {
        // Only the last name part, so two files with the same name in different folders share this
        // path while staying unequal.
        return file.getName();
    }

    public IScmCommitInfo.State getState(IProgressMonitor monitor) {
        return IScmCommitInfo.State.UNCONTROLLED;
    }

    public String getBaseRevision(IProgressMonitor monitor) {
        return null;
    }

    public byte[] getBaseContent(IProgressMonitor monitor) {
        // Null is the same answer GitLocalCheckout gives for a file absent from HEAD.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UncontrolledCheckout && ((UncontrolledCheckout) obj).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
