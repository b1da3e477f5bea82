package com.welvitro.scm.impl.git;

import com.welvitro.beans.IAskUser;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmCommitInfo;
import com.welvitro.scm.ScmMultiVersionChange;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A git working copy. Its queries run the git program in the working copy's top folder; paths are
 * relative to that folder, with '/' separators.
 */
public class GitClientConfiguration implements IScmClientConfiguration {
    /** What git log prints of each commit: hash, author, time in seconds and message. */
    private static final String LOG_FORMAT = "--format=%H%x1f%an%x1f%at%x1f%B%x1e";

    /**
     * Equality and hashing use this File, which compares paths as spelled, not canonical ones.
     */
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

    /**
     * Runs git in the top folder of the working copy.
     */
    String git(String... args) {
        return GitSystem.run(root, args);
    }

    byte[] gitForBytes(String... args) {
        return GitSystem.runForBytes(root, args);
    }

    /**
     * @return the names of the local branches, then of the remote-tracking branches
     */
    public List<String> listBranches(IProgressMonitor monitor) throws ScmCommunicationException {
        List<String> branches = new ArrayList<String>();
        for (String line : StringUtils.split(git("for-each-ref", "--format=%(refname:short)%09%(symref)", "refs/heads",
                "refs/remotes"), '\n')) {
            // The -1 limit keeps the empty symref field; without it every ordinary branch would
            // yield one field and be dropped.
            String[] fields = line.split("\t", -1);
            // A symbolic ref such as origin/HEAD only points at another branch.
            if (fields.length == 2 && fields[1].isEmpty()) {
                branches.add(fields[0]);
            }
        }
        return branches;
    }

    /**
     * @return the file's path relative to the top folder, with '/' separators; null when the file
     *         is not in this working copy
     */
    String getRelativePath(File file) {
        try {
            // Canonical paths resolve '..' and links, so a file reached through a link maps inside
            // the working copy.
            String top = root.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (path.equals(top)) {
                return "";
            }
            // The separator keeps /work/app2/x from counting as inside /work/app;
            // /work/app/src/A.java gives src/A.java.
            if (!path.startsWith(top + File.separator)) {
                return null;
            }
            return path.substring(top.length() + 1).replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not resolve " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * The files that differ from the current commit (HEAD), staged or not; files git does not
     * track are not among them. In a repository without commits this fails with "git: fatal: bad
     * revision 'HEAD'".
     */
    public List<IScmLocalCheckout> getModifiedCheckouts(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
        String relativeDirectory = getRelativePath(directory);
        if (relativeDirectory == null) {
            return checkouts;
        }
        // With -z the entries are status then path tokens; empty tokens are kept so the pairs stay
        // aligned, and with renames off each entry has one path. An empty relative folder is given
        // to git as ".".
        String[] fields = StringUtils.splitPreserveAllTokens(git("diff", "HEAD", "--name-status", "-z", "--no-renames",
                "--no-color", "--no-ext-diff", "--", relativeDirectory.isEmpty() ? "." : relativeDirectory), '\0');
        // The bound skips the lone empty token after the final NUL.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i].isEmpty()) {
                continue;
            }
            IScmCommitInfo.State state;
            switch (fields[i].charAt(0)) {
            case 'A':
                state = IScmCommitInfo.State.ADDING;
                break;
            case 'D':
                state = IScmCommitInfo.State.DELETING;
                break;
            case 'U':
                state = IScmCommitInfo.State.INTEGRATING;
                break;
            default:
                state = IScmCommitInfo.State.CONTROLLED;
            }
            String path = fields[i + 1];
            checkouts.add(new GitLocalCheckout(this, new File(root, path.replace('/', File.separatorChar)), path, state));
        }
        return checkouts;
    }

    public IScmLocalCheckout getLocalCheckout(File file, IProgressMonitor monitor) throws ScmCommunicationException {
        String path = getRelativePath(file);
        if (path == null || path.isEmpty()) {
            throw new ScmCommunicationException(file + " is not a file of the git working copy " + root, null);
        }
        return new GitLocalCheckout(this, new File(root, path.replace('/', File.separatorChar)), path, null);
    }

    /**
     * @return the state git status gives the file
     */
    IScmCommitInfo.State getState(String path) {
        // Porcelain prints "XY path", X the index state and Y the work tree's; --ignored reports
        // ignored files as '!'.
        String status = git("status", "--porcelain", "-z", "--no-renames", "--untracked-files=all", "--ignored", "--", path);
        // No entry: an unchanged tracked file, or a path that does not exist.
        if (status.length() < 2) {
            return new File(root, path).exists() ? IScmCommitInfo.State.CONTROLLED : IScmCommitInfo.State.UNKNOWN;
        }
        char index = status.charAt(0);
        char workTree = status.charAt(1);
        if (index == '?' || index == '!') {
            return IScmCommitInfo.State.UNCONTROLLED;
        }
        // Both sides added or both deleted are, like any U, unmerged pairs of a merge.
        if (index == 'U' || workTree == 'U' || (index == 'A' && workTree == 'A') || (index == 'D' && workTree == 'D')) {
            return IScmCommitInfo.State.INTEGRATING;
        }
        if (index == 'A') {
            return IScmCommitInfo.State.ADDING;
        }
        if (index == 'D' || workTree == 'D') {
            return IScmCommitInfo.State.DELETING;
        }
        return IScmCommitInfo.State.CONTROLLED;
    }

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        List<GitChangelist> changelists = log("-1", id, "--");
        if (changelists.isEmpty()) {
            throw new ScmCommunicationException("git: no commit " + id, null);
        }
        return changelists.get(0);
    }

    /**
     * Lists the commits of the end (the current commit when none is given) that are not commits
     * of the start's parents: the start itself and the commits after it.
     */
    public IScmChangelist[] getChangelistByIdRange(String startId, String endId, IProgressMonitor monitor)
            throws ScmCommunicationException {
        // start^@ names all of start's parents, so start itself is listed; for a commit without
        // parents nothing is excluded and the end's whole history is listed.
        String end = StringUtils.isBlank(endId) ? "HEAD" : endId.trim();
        return toArray(log(end, "--not", startId.trim() + "^@", "--"));
    }

    public IScmChangelist[] getChangelistByDateRange(Date from, Date to, IProgressMonitor monitor) throws ScmCommunicationException {
        // The Z offset tells git which zone the times are in; Locale.US keeps the text ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        return toArray(log("--since=" + format.format(from), "--until=" + format.format(to), "HEAD", "--"));
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        return toArray(log("HEAD", "--not", "--remotes", "--"));
    }

    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IAskUser askUser, IProgressMonitor monitor)
            throws ScmCommunicationException {
        String repository;
        try {
            repository = git("config", "--get", "remote.origin.url").trim();
        } catch (ScmCommunicationException e) {
            // No remote: the repository is known by its folder.
            repository = root.getPath();
        }
        final String displayName = "git: " + repository;
        return new IScmConnectionParameters() {
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    /**
     * Runs git log with the arguments.
     *
     * @return the commits it listed, newest first
     */
    List<GitChangelist> log(String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList("log", LOG_FORMAT));
        command.addAll(Arrays.asList(args));
        List<GitChangelist> changelists = new ArrayList<GitChangelist>();
        // Records end with \x1e; git adds a newline after each, which the next record then starts
        // with.
        for (String record : StringUtils.split(git(command.toArray(new String[command.size()])), '\u001e')) {
            // The limit of 4 keeps a message holding \x1f whole; the lone newline after the last
            // record has too few fields and is skipped.
            String[] fields = StringUtils.stripStart(record, "\n").split("\u001f", 4);
            if (fields.length < 4) {
                continue;
            }
            // A blank message becomes null; %at is seconds, so 1700000000 becomes 1700000000000
            // milliseconds.
            IScmCommitInfo commitInfo = new ScmCommitInfo(fields[1], StringUtils.trimToNull(fields[3]),
                    new Date(Long.parseLong(fields[2]) * 1000));
            changelists.add(new GitChangelist(this, fields[0], commitInfo));
        }
        return changelists;
    }

    private static IScmChangelist[] toArray(List<GitChangelist> changelists) {
        return changelists.toArray(new IScmChangelist[changelists.size()]);
    }

    /**
     * @return the id of the commit's first parent; null for a commit without parents
     */
    String getFirstParent(String commitId) {
        // The output is the commit then its parents: "c p1 p2" gives p1, and a line with one id
        // gives null.
        String[] ids = StringUtils.split(git("rev-list", "--parents", "-n", "1", commitId, "--").trim(), ' ');
        return ids.length > 1 ? ids[1] : null;
    }

    /**
     * @return the id of the empty tree, which a commit without parents is compared to
     */
    String getEmptyTree() {
        return git("hash-object", "-t", "tree", "--stdin").trim();
    }

    /**
     * Runs git diff with the arguments and reads each changed file's content before and after. A
     * side that git diff takes from the working tree is read from disk.
     *
     * @param baseRevision what to record as the version before, or null for the blob's id
     * @param revision what to record as the version after, or null for the blob's id
     */
    public ScmMultiVersionChange diff(String baseRevision, String revision, String... diffArgs) {
        List<String> command = new ArrayList<String>(Arrays.asList("diff", "--raw", "-z", "--no-abbrev", "--no-renames",
                "--no-color", "--no-ext-diff"));
        command.addAll(Arrays.asList(diffArgs));
        // Each file is a header token then one path, or two for a copy or rename; empty tokens are
        // kept so the positions stay aligned.
        String[] fields = StringUtils.splitPreserveAllTokens(git(command.toArray(new String[command.size()])), '\0');
        ScmMultiVersionChange change = new ScmMultiVersionChange();
        int i = 0;
        while (i < fields.length) {
            String meta = fields[i++];
            if (!meta.startsWith(":")) {
                continue;
            }
            // ":<mode before> <mode after> <blob before> <blob after> <status>"
            String[] parts = meta.substring(1).split(" ");
            if (parts.length < 5 || i >= fields.length) {
                // A short header or a missing path ends the reading; files read before it are
                // kept.
                break;
            }
            // Copy and rename statuses carry a score, as in C75; only the letter counts, and the
            // second path, the destination, is recorded.
            char status = parts[4].charAt(0);
            String path = fields[i++];
            if ((status == 'R' || status == 'C') && i < fields.length) {
                path = fields[i++];
            }
            // git writes an all-zero id for a side without a blob: the missing side of an add or
            // delete, or a work-tree side.
            String beforeBlob = isNull(parts[2]) ? null : parts[2];
            String afterBlob = isNull(parts[3]) ? null : parts[3];
            ChangeType changeType;
            switch (status) {
            case 'A':
                changeType = ChangeType.ADDED;
                break;
            case 'D':
                changeType = ChangeType.DELETED;
                break;
            case 'C':
                changeType = ChangeType.BRANCHED;
                break;
            case 'U':
                changeType = ChangeType.INTEGRATED;
                break;
            default:
                changeType = ChangeType.MODIFIED;
            }
            byte[] before = beforeBlob == null ? null : gitForBytes("cat-file", "blob", beforeBlob);
            byte[] after;
            if (changeType == ChangeType.DELETED) {
                after = null;
            } else if (afterBlob != null) {
                after = gitForBytes("cat-file", "blob", afterBlob);
            } else {
                // A side that is not deleted and has no blob is the work tree, read from disk;
                // null when no regular file is there.
                after = readWorkTreeFile(path);
            }
            // A revision is recorded only for a side with content: the given name, else the blob
            // id.
            change.addFile(new ScmMultiVersionChange.FileChange(path, null, changeType,
                    before == null ? null : StringUtils.defaultString(baseRevision, beforeBlob), before,
                    after == null ? null : StringUtils.defaultString(revision, afterBlob), after));
        }
        return change;
    }

    private byte[] readWorkTreeFile(String path) {
        File file = new File(root, path.replace('/', File.separatorChar));
        try {
            return file.isFile() ? FileUtils.readFileToByteArray(file) : null;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not read " + file + ": " + e.getMessage(), e);
        }
    }

    private static boolean isNull(String blob) {
        return StringUtils.containsOnly(blob, "0");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GitClientConfiguration && ((GitClientConfiguration) obj).root.equals(root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    @Override
    public String toString() {
        return "git working copy " + root;
    }
}
