package com.welvitro.scm.impl.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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
            // rev-parse fails outside a working tree, which is caught below, so a folder that git
            // does not control gives null.
            return new GitClientConfiguration(new File(run(directory, "rev-parse", "--show-toplevel").trim()));
        } catch (ScmCommunicationException e) {
            return null;
        }
    }

    public String formatChangelist(String id) {
        // Shows at most the first 7 characters of the id: a 40-character commit id appears as
        // "Commit " and its first 7.
        return "Commit " + StringUtils.left(id, 7);
    }

    public String getLocalAtomicChangelistsText() {
        return "Local Commits";
    }

    public String getSubmittedAtomicChangelistsText() {
        return "Commits";
    }

    /**
     * Runs git in the folder.
     *
     * @return what it printed, as UTF-8 text
     * @throws ScmCommunicationException when git can't be run or fails
     */
    public static String run(File directory, String... args) {
        // Decoding assumes UTF-8; use runForBytes for file content that may not be text.
        return new String(runForBytes(directory, args), StandardCharsets.UTF_8);
    }

    /**
     * Runs git in the folder, in the C locale and with paths printed as they are.
     *
     * @return what it printed on its standard output
     * @throws ScmCommunicationException when git can't be run or fails; the message is "git: " and
     *             what git printed on its error output, such as "git: fatal: bad revision 'HEAD'"
     */
    static byte[] runForBytes(File directory, String... args) {
        List<String> command = new ArrayList<String>();
        command.add("git");
        command.add("-c");
        // With quotepath off, git prints non-ASCII paths as they are rather than quoted with octal
        // escapes, so they can be matched against real paths.
        command.add("core.quotepath=off");
        command.addAll(Arrays.asList(args));
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(directory);
            // The C locale keeps git's messages and formats the same on every machine.
            builder.environment().put("LC_ALL", "C");
            // Makes git fail at once instead of waiting for credentials at a terminal nobody sees.
            builder.environment().put("GIT_TERMINAL_PROMPT", "0");
            final Process process = builder.start();
            // Closing standard input means git never waits for input.
            process.getOutputStream().close();
            final byte[][] error = new byte[1][];
            // The error output is drained on its own thread: if git filled that pipe while this
            // thread waited on standard output, both would block for ever.
            Thread errorReader = new Thread("git error output") {
                @Override
                public void run() {
                    try {
                        error[0] = IOUtils.toByteArray(process.getErrorStream());
                    } catch (IOException e) {
                        error[0] = e.toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            };
            errorReader.start();
            byte[] output;
            InputStream in = process.getInputStream();
            try {
                output = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
            // Standard output has been read to its end before waiting, so git cannot block on a
            // full output pipe.
            int exitCode = process.waitFor();
            // Joining before reading error[0] makes sure the reader has finished and its value is
            // visible here.
            errorReader.join();
            if (exitCode != 0) {
                String message = new String(error[0], StandardCharsets.UTF_8).trim();
                // When git printed nothing on its error output, the message names the command and
                // exit code instead.
                throw new ScmCommunicationException("git: " + (message.isEmpty()
                        ? String.join(" ", command) + " failed with exit code " + exitCode : message), null);
            }
            return output;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run git: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted running git", e);
        }
    }
}
