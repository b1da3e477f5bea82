package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Git, run as the "git" program.
 */
public class GitSystem implements IScmSystem {
    public static final GitSystem INSTANCE = new GitSystem();

    private GitSystem() {
    }

    public String getName() {
        return "git";
    }

    public IScmClientConfiguration detect(File directory, IProgressMonitor monitor) {
        if (!directory.isDirectory()) {
            return null;
        }
        try {
            return new GitClientConfiguration(new File(run(directory, "rev-parse", "--show-toplevel").trim()));
        } catch (ScmCommunicationException e) {
            return null;
        }
    }

    /**
     * Runs git in the folder.
     *
     * @return what it printed
     * @throws ScmCommunicationException when git can't be run or fails
     */
    static String run(File directory, String... args) {
        List<String> command = new ArrayList<String>();
        command.add("git");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
            String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new ScmCommunicationException(String.join(" ", command) + " failed: " + output.trim(), null);
            }
            return output;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run git: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted running git", e);
        }
    }
}
