/*
 * UI tests that turn a temporary git repository into a workspace project, drive the Add to Review
 * wizard through its command as a user would, and then read back over JSON what the server stored
 * for the review. A job listener records each AddToReviewJob scheduled during a test, and
 * finishedReview takes the oldest one once it has a result. addToReview posts the wizard steps to
 * the UI thread before running the command, and rethrows whatever those steps threw once the
 * command returns. held renders a review's changelists and files as one sorted string, so each
 * test compares a single expected text.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.collaborator.jobs.AddToReviewJob;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ScmConfig;
import com.welvitro.collaborator.ui.ScmConfigManager;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.collaborator.ui.changes.ChangesSelectionBlock;
import com.welvitro.collaborator.ui.changes.ScmTreeViewer;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J3, J3b, J3c, J3d: the Add to Review command on a workspace project that is a git working copy
 * adds its local changes, commits or branch diffs to a new or an existing review of dave (alice's
 * action items stay as other tests expect them), and the server then holds those files and
 * contents; with the rules these rest on.
 */
public class AddToReviewTest {
    /**
     * Two different contents for logo.png, so the binary file's MD5 on the server differs between
     * the base and the new version.
     */
    private static final byte[] LOGO = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
    private static final byte[] NEW_LOGO = { (byte) 0x89, 'P', 'N', 'G', 0, 3, 4, 5 };

    /** What the user does in the wizard while it is open. */
    private interface Steps {
        /**
         * Runs on the UI thread with the wizard's shell; anything it throws is kept and rethrown
         * by addToReview after the command returns.
         */
        void take(Shell wizard) throws Exception;
    }

    /**
     * Taken once per test instance; every command run here executes in this window.
     */
    private final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    /**
     * A copy-on-write list, because the listener may add to it from whatever thread schedules a
     * job while the test reads and removes entries.
     */
    private final List<AddToReviewJob> jobs = new CopyOnWriteArrayList<AddToReviewJob>();
    /**
     * Only AddToReviewJob instances are kept, in scheduling order; it is registered in setup and
     * removed in cleanUp, so it sees only the current test's jobs.
     */
    private final IJobChangeListener jobListener = new JobChangeAdapter() {
        @Override
        public void scheduled(IJobChangeEvent event) {
            if (event.getJob() instanceof AddToReviewJob) {
                jobs.add((AddToReviewJob) event.getJob());
            }
        }
    };
    /**
     * Every project imported during the test, including a second repository, so cleanUp deletes
     * each one and its folder.
     */
    private final List<IProject> projects = new ArrayList<IProject>();
    private JsonClient dave;
    private File repo;
    /**
     * The setup repository's project; repo may later point at another folder while this field
     * keeps the first project.
     */
    private IProject project;

    /** A working copy with one commit of a.txt, b.txt and logo.png, as a workspace project. */
    @Before
    public void gitProject() throws Exception {
        // Points the plugin at the test server as the test user, so the wizard and the server
        // reads below use the same account.
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "dave", "dave-pass");
        dave = UiTestUtils.client("dave");
        // Registered before anything can schedule a job, so the first Add to Review job of the
        // test is never missed.
        Job.getJobManager().addJobChangeListener(jobListener);

        // The committed contents here are the base versions the expected strings use: a.txt
        // "alpha", b.txt "bravo" and logo.png LOGO.
        repo = newRepository();
        write("a.txt", "alpha");
        write("b.txt", "bravo");
        Files.write(new File(repo, "logo.png").toPath(), LOGO);
        git("add", ".");
        git("commit", "-q", "-m", "First commit");
        project = importProject(repo);
    }

    @After
    public void cleanUp() throws Exception {
        // The listener goes first so no job started while cleaning up lands in a list that is
        // about to be discarded.
        Job.getJobManager().removeJobChangeListener(jobListener);
        // A wizard or message box left open by a failed step would otherwise stay open into the
        // next test.
        closeDialogs();
        for (IProject each : projects) {
            // Read before deleting, since a deleted project no longer reports a location.
            File location = each.getLocation().toFile();
            each.delete(true, true, null);
            // Removes the temporary folder and whatever is left in it after the project's own
            // delete, such as the .git directory.
            FileUtils.deleteDirectory(location);
        }
    }

    private File newRepository() throws Exception {
        File folder = Files.createTempDirectory("add-to-review").toFile();
        // The branch is named main explicitly so the branch test can select "main" whatever git's
        // default branch name is.
        run(folder, "init", "-q", "-b", "main");
        // A repository-local identity lets commits succeed on a machine without a global git
        // identity.
        run(folder, "config", "user.name", "Dave Moderator");
        run(folder, "config", "user.email", "dave@example.com");
        return folder;
    }

    private IProject importProject(File folder) throws Exception {
        // The project takes the temp folder's name; createTempDirectory makes it unique, so two
        // repositories in one test never clash.
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(folder.getName());
        // The description places the project at the repository folder outside the workspace rather
        // than copying files in.
        description.setLocation(new Path(folder.getAbsolutePath()));
        IProject imported = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getName());
        imported.create(description, null);
        imported.open(null);
        projects.add(imported);
        return imported;
    }

    private static String run(File folder, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("git"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout so that a failing command's message becomes the assertion
        // message below.
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a command with long output cannot block
        // on a full pipe.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // Any non-zero exit fails the test, with the command's output as the message.
        assertEquals(output, 0, process.waitFor());
        // Trimmed, so for example rev-parse HEAD yields the bare commit id that the expected
        // changelist lines embed.
        return output.trim();
    }

    private String git(String... args) throws Exception {
        // Runs in whichever folder repo names at the moment of the call.
        return run(repo, args);
    }

    private void write(String path, String content) throws Exception {
        // Overwrites any existing file with the UTF-8 bytes of the content.
        Files.write(new File(repo, path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    // ---- the wizard, as the user drives it ----

    /**
     * Runs the command on the selection as its menu entry does, and the steps in its wizard while
     * the wizard's dialog is open.
     */
    private void addToReview(UIName entry, List<?> selection, Steps steps) throws Exception {
        // The files were written straight to disk, so each project is refreshed before the command
        // reads the selection and its changes.
        for (IProject each : projects) {
            each.refreshLocal(IResource.DEPTH_INFINITE, null);
        }
        // A one-element array lets the lambda hand its failure back to this method.
        Throwable[] failure = new Throwable[1];
        // The steps are posted before the command runs and start by waiting up to 20 seconds for
        // the wizard's shell to appear.
        Display.getCurrent().asyncExec(() -> {
            try {
                UiTestUtils.waitUntil("the wizard", 20000, () -> wizard() != null);
                steps.take(wizard());
                // Waiting for the wizard to close keeps the steps running until Finish or Cancel
                // has taken effect.
                UiTestUtils.waitUntil("the wizard to close", 20000, () -> wizard() == null);
            } catch (Throwable e) {
                failure[0] = e;
                // Closing every dialog after a failure lets the command return, so the failure can
                // be rethrown instead of the test hanging.
                closeDialogs();
            }
        });
        // The entry parameter names which wizard the command opens: local changes, commits, local
        // commits or diffs.
        PlatformUIUtils.executeCommand(window, CollaboratorUI.COMMAND_ADD_TO_REVIEW_ID,
                Collections.<String, Object> singletonMap("entry", entry.name()), selection);
        // An Exception is rethrown unchanged; any other Throwable is rethrown as an Error, which
        // an AssertionError from the steps is.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /**
     * Returns the first visible shell whose data is a ProgressWizardDialog, or null, which is how
     * waitUntil tells whether the wizard is open.
     */
    private static Shell wizard() {
        for (Shell shell : Display.getCurrent().getShells()) {
            if (shell.isVisible() && shell.getData() instanceof ProgressWizardDialog) {
                return shell;
            }
        }
        return null;
    }

    private static void closeDialogs() {
        for (Shell shell : Display.getCurrent().getShells()) {
            // Disposed or hidden shells are skipped, so only dialogs still on screen are closed.
            if (shell.isDisposed() || !shell.isVisible()) {
                continue;
            }
            // A JFace dialog is closed through its own close method.
            if (shell.getData() instanceof Dialog) {
                ((Dialog) shell.getData()).close();
            }
            // Shells that are still there and have a parent are disposed; the workbench window's
            // shell has no parent and is left alone.
            if (!shell.isDisposed() && shell.getParent() != null) {
                shell.dispose();
            }
        }
    }

    /** Presses the wizard's button of that name once it is enabled. */
    private static void press(Shell wizard, UIName name) {
        // The button is found by its widget name; the wait of up to 30 seconds covers buttons that
        // are enabled only once a page has finished loading.
        Button button = (Button) UiTestUtils.findNamed(wizard, name.name());
        UiTestUtils.waitUntil(name + " enabled", 30000, button::isEnabled);
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static void click(Button button) {
        // The selection is set first, because listeners on radio and check buttons read it when
        // the event arrives.
        button.setSelection(true);
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static Text textWithTip(Shell wizard, String tooltip) {
        // Found by tooltip text; an AssertionError is thrown when no text field has that tooltip.
        for (Text text : UiTestUtils.findAll(wizard, Text.class)) {
            if (tooltip.equals(text.getToolTipText())) {
                return text;
            }
        }
        throw new AssertionError("No text " + tooltip);
    }

    /** @return the names of the files checked on the changes page, sorted, once it has loaded */
    private static String checkedFiles(Shell wizard) {
        ScmTreeViewer tree = UiTestUtils.find(wizard, ChangesSelectionBlock.class).treeViewer;
        // The tree has no input until the changed files have been found, so the checked leaves are
        // read only after that.
        UiTestUtils.waitUntil("the changed files", 20000, () -> tree.getInput() != null);
        List<String> names = new ArrayList<String>();
        for (Object file : tree.getCheckedLeaves()) {
            names.add(((IResource) file).getName());
        }
        Collections.sort(names);
        // Space-joined sorted names, e.g. "a.txt b.txt c.txt logo.png"; an empty string when
        // nothing is checked.
        return String.join(" ", names);
    }

    /** On the review page: a new review with that title. */
    private static void newReview(Shell wizard, String title) {
        ((Text) UiTestUtils.findNamed(wizard, UIName.WIZARD_REVIEW_PAGE_TITLE.name())).setText(title);
    }

    /** On the review page: the existing review of that id, from the list the server gives. */
    private static void existingReview(Shell wizard, int reviewId) {
        ((Button) UiTestUtils.findNamed(wizard, UIName.WIZARD_REVIEW_PAGE_NEW_REVIEW_TOGGLE.name())).setSelection(false);
        // The new-review radio was unselected by hand above, since setting one radio button
        // programmatically does not clear the other.
        click((Button) UiTestUtils.findNamed(wizard, UIName.WIZARD_REVIEW_PAGE_EXISTING_REVIEW_TOGGLE.name()));
        org.eclipse.swt.widgets.List reviews = (org.eclipse.swt.widgets.List) UiTestUtils.findNamed(wizard,
                UIName.WIZARD_REVIEW_PAGE_EXISTING_REVIEWS.name());
        // The trailing ": " keeps review 12 from matching an item for review 123.
        String shown = "Review #" + reviewId + ": ";
        // The list is filled from the server after the page opens, so the code waits up to 20
        // seconds for the review to appear in it.
        UiTestUtils.waitUntil("review " + reviewId + " in the list", 20000,
                () -> Arrays.stream(reviews.getItems()).anyMatch(item -> item.startsWith(shown)));
        // Every matching item is selected and announced with a Selection event, so the page learns
        // the choice.
        for (int i = 0; i < reviews.getItemCount(); i++) {
            if (reviews.getItem(i).startsWith(shown)) {
                reviews.setSelection(i);
                reviews.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    /** From the review page through the supporting documents to the summary, and Finish. */
    private static void confirm(Shell wizard, String summary) {
        // The first Next moves from the review page to the supporting documents, the second to the
        // summary, whose text must contain the expected summary before Finish.
        press(wizard, UIName.WIZARD_NEXT);
        press(wizard, UIName.WIZARD_NEXT);
        assertThat(ReviewEditorTest.shownText(wizard), containsString(summary));
        press(wizard, UIName.WIZARD_OK);
    }

    /** @return the review that the Add to Review job finished with, without errors or warnings */
    private int finishedReview() {
        // Waits up to 60 seconds for the oldest recorded job to finish, then removes it, so a
        // later call in the same test takes the next job.
        UiTestUtils.waitUntil("the Add to Review job", 60000, () -> !jobs.isEmpty() && jobs.get(0).getResult() != null);
        AddToReviewJob job = jobs.remove(0);
        IStatus result = job.getResult();
        // The status and its children form the message, so a failed or warning result shows every
        // reason.
        assertTrue(result + " " + Arrays.toString(result.getChildren()), result.isOK());
        // Returns the id of the review the job worked on, new or existing.
        return job.getReviewInfo().getReviewId();
    }

    private int createReview(String title) throws Exception {
        // Creates the review directly through the API, so the existing-review tests have a review
        // to pick in the wizard.
        return dave.call("commandsApi.createReview", UiTestUtils.args(Collections.singletonMap("title", title)))
                .getAsJsonObject().get("reviewId").getAsInt();
    }

    // ---- what the server holds ----

    /**
     * @return a line per changelist of the review (its commit id and comment), then per file, sorted:
     *         "path CHANGE_TYPE[ binary]: base -> version", each content as the server serves it
     *         (its MD5 for binary files), "-" for none
     */
    private String held(int reviewId) throws Exception {
        StringBuilder held = new StringBuilder();
        // One JSON object per changelist of the review, in the order the server returns them;
        // files are sorted within each changelist.
        JsonElement changelists = dave.call("reviewApi.reviewMaterialsApi.getVersions", UiTestUtils.args(reviewId));
        for (JsonElement c : changelists.getAsJsonArray()) {
            JsonObject changelist = c.getAsJsonObject();
            // Local changes have neither an SCM id nor a comment and so render as "[- -]".
            held.append('[').append(member(changelist, "scmId")).append(' ').append(member(changelist, "comment"))
                    .append("]\n");
            List<String> files = new ArrayList<String>();
            for (JsonElement f : changelist.getAsJsonArray("files")) {
                JsonObject file = f.getAsJsonObject();
                boolean binary = file.get("binary").getAsBoolean();
                // E.g. "b.txt DELETED: bravo -> -" for a deleted text file.
                files.add(file.get("path").getAsString() + " " + file.get("changeType").getAsString()
                        + (binary ? " binary" : "") + ": " + content(reviewId, file.get("base"), binary) + " -> "
                        + content(reviewId, file.get("version"), binary));
            }
            Collections.sort(files);
            files.forEach(file -> held.append(file).append('\n'));
        }
        return held.toString();
    }

    private static String member(JsonObject object, String name) {
        // Gives "-" when the member is absent or JSON null, otherwise its string value.
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "-";
    }

    private String content(int reviewId, JsonElement version, boolean binary) throws Exception {
        // A missing base (an added file) or version (a deleted file) renders as "-".
        if (version == null || version.isJsonNull()) {
            return "-";
        }
        // The content is fetched from the server's data endpoint by version id within the review.
        try (InputStream in = dave.get("data/server?versionid=" + version.getAsJsonObject().get("versionId").getAsInt()
                + "&reviewid=" + reviewId)) {
            byte[] content = IOUtils.toByteArray(in);
            // Binary content is reduced to its MD5 through Scm.md5, which the expected strings
            // compute from LOGO and NEW_LOGO the same way.
            return binary ? Scm.md5(content) : new String(content, StandardCharsets.UTF_8);
        }
    }

    // ---- one test per job ----

    @Test
    public void modifiedFilesGoToANewReview() throws Exception {
        // One change of each kind: a.txt modified, b.txt deleted, c.txt added and staged, and the
        // binary logo.png modified.
        write("a.txt", "alpha2");
        Files.delete(new File(repo, "b.txt").toPath());
        write("c.txt", "charlie");
        git("add", "c.txt");
        Files.write(new File(repo, "logo.png").toPath(), NEW_LOGO);

        addToReview(UIName.ADD_CHANGES, Arrays.asList(project), wizard -> {
            assertEquals("a.txt b.txt c.txt logo.png", checkedFiles(wizard));
            press(wizard, UIName.WIZARD_NEXT);
            newReview(wizard, "Local changes of dave");
            confirm(wizard, "4 files");
        });
        int reviewId = finishedReview();
        // A single changelist without commit id or comment, because uncommitted changes carry
        // neither.
        assertEquals("[- -]\n"
                + "a.txt MODIFIED: alpha -> alpha2\n"
                + "b.txt DELETED: bravo -> -\n"
                + "c.txt ADDED: - -> charlie\n"
                + "logo.png MODIFIED binary: " + Scm.md5(LOGO) + " -> " + Scm.md5(NEW_LOGO) + "\n", held(reviewId));
    }

    @Test
    public void aCommitGoesToAnExistingReviewWithoutExcludedFiles() throws Exception {
        // The second commit holds both a.txt and a new d.png; the *.png mask set below must keep
        // d.png out of the review.
        int reviewId = createReview("Commits of dave");
        write("a.txt", "alpha2");
        Files.write(new File(repo, "d.png").toPath(), NEW_LOGO);
        git("add", "a.txt", "d.png");
        git("commit", "-q", "-m", "Second commit");
        String commit = git("rev-parse", "HEAD");

        addToReview(UIName.ADD_SUBMITTED_CHANGELISTS, Arrays.asList(project), wizard -> {
            // Pressed before any listing mode is chosen, the button only shows a prompt to choose
            // one.
            UiTestUtils.press(wizard, "List changes");
            assertThat(ReviewEditorTest.shownText(wizard), containsString("Please choose how to list Commits."));
            click(UiTestUtils.button(wizard, "Commits by IDs"));
            textWithTip(wizard, "IDs can be separated with spaces or commas").setText(commit);
            UiTestUtils.press(wizard, "List changes");
            Table commits = UiTestUtils.find(wizard, Table.class);
            UiTestUtils.waitUntil("the commit listed", 20000, () -> commits.getSelectionCount() == 1);
            // Column 3 of the commits table holds the commit message.
            assertEquals("Second commit", commits.getSelection()[0].getText(3));
            textWithTip(wizard, "Exclude files from changelist(s), that match specified mask").setText("*.png");
            press(wizard, UIName.WIZARD_NEXT);
            existingReview(wizard, reviewId);
            confirm(wizard, "Commits of dave");
        });
        assertEquals(reviewId, finishedReview());
        // The changelist line carries the commit id and its message, and only a.txt is held.
        assertEquals("[" + commit + " Second commit]\na.txt MODIFIED: alpha -> alpha2\n", held(reviewId));
    }

    @Test
    public void aLocalCommitGoesToAnExistingReview() throws Exception {
        int reviewId = createReview("Local commits of dave");
        write("b.txt", "bravo2");
        // Commits every tracked change, leaving the repository with two local commits.
        git("commit", "-q", "-a", "-m", "Second commit");

        addToReview(UIName.ADD_LOCAL_CHANGELISTS, Arrays.asList(project), wizard -> {
            Table commits = UiTestUtils.find(wizard, Table.class);
            UiTestUtils.waitUntil("the local commits", 20000, () -> commits.getItemCount() == 2);
            // The order of the two rows is not assumed; whichever row has "Second commit" in
            // column 3 is chosen.
            commits.setSelection(commits.getItem(0).getText(3).equals("Second commit") ? 0 : 1);
            commits.notifyListeners(SWT.Selection, new Event());
            press(wizard, UIName.WIZARD_NEXT);
            existingReview(wizard, reviewId);
            confirm(wizard, "Local commits of dave");
        });
        assertEquals(reviewId, finishedReview());
        assertEquals("[" + git("rev-parse", "HEAD") + " Second commit]\nb.txt MODIFIED: bravo -> bravo2\n", held(reviewId));
    }

    @Test
    public void theDiffBetweenTwoBranchesGoesToANewReview() throws Exception {
        // The feature branch changes a.txt and adds e.txt; switching back to main leaves the
        // working copy at the first commit.
        git("checkout", "-q", "-b", "feature");
        write("a.txt", "alpha2");
        write("e.txt", "echo");
        git("add", "a.txt", "e.txt");
        git("commit", "-q", "-m", "Feature");
        git("checkout", "-q", "main");

        addToReview(UIName.ADD_SCM_DIFFS, Arrays.asList(project), wizard -> {
            TabFolder tabs = UiTestUtils.find(wizard, TabFolder.class);
            for (int i = 0; i < tabs.getItemCount(); i++) {
                // The Branches tab is found by its text and announced with a Selection event so
                // the page switches to branch mode.
                if (tabs.getItem(i).getText().equals("Branches")) {
                    tabs.setSelection(i);
                    tabs.notifyListeners(SWT.Selection, new Event());
                }
            }
            List<Combo> branches = UiTestUtils.findAll(wizard, Combo.class);
            // The first two combos are the two branch choices; the second is filled once the
            // branches are read, with both main and feature.
            UiTestUtils.waitUntil("the branches", 20000, () -> branches.get(1).getItemCount() == 2);
            for (int i = 0; i < 2; i++) {
                // The first combo gets main and the second feature; select fires no event, so a
                // Modify event is sent for each.
                branches.get(i).select(branches.get(i).indexOf(i == 0 ? "main" : "feature"));
                branches.get(i).notifyListeners(SWT.Modify, new Event());
            }
            // The options field is built from the two choices, here "main feature".
            assertEquals("main feature",
                    ((Text) UiTestUtils.findNamed(wizard, UIName.WIZARD_DIFF_PAGE_DIFF_OPTIONS_TEXT.name())).getText());
            press(wizard, UIName.WIZARD_NEXT);
            newReview(wizard, "Feature branch of dave");
            confirm(wizard, "main feature");
        });
        // A diff changelist has no commit id; its comment is the diff command, here "git diff main
        // feature".
        assertEquals("[- git diff main feature]\n"
                + "a.txt MODIFIED: alpha -> alpha2\n"
                + "e.txt ADDED: - -> echo\n", held(finishedReview()));

        // The next Add Git Diffs on the working copy shows the branches chosen last; closed while
        // another process holds its settings file locked, it leaves the file as it was.
        ScmConfig profile = ScmConfigManager.load(new NullProgressMonitor()).getScmConfigs().stream()
                .filter(each -> repo.equals(each.getOptions().getCurrentDirectory())).findFirst().get();
        // The settings file of the profile whose current directory is this repository.
        File settings = ScmConfigManager.getDialogSettingsFile(profile);
        String saved = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
        // Another process keeps the settings file locked while the second wizard opens and is
        // cancelled.
        Process locker = UiTestUtils.lockInAnotherProcess(settings);
        addToReview(UIName.ADD_SCM_DIFFS, Arrays.asList(project), wizard -> {
            List<Combo> branches = UiTestUtils.findAll(wizard, Combo.class);
            UiTestUtils.waitUntil("the branches", 20000, () -> branches.get(1).getItemCount() == 2);
            assertEquals("main feature", branches.get(0).getText() + " " + branches.get(1).getText());
            press(wizard, UIName.WIZARD_CANCEL);
        });
        // The lock is released before the file is read back, so the comparison sees the file as it
        // is on disk.
        locker.destroy();
        assertEquals(saved, FileUtils.readFileToString(settings, StandardCharsets.UTF_8));
    }

    // ---- the rules ----

    /** A file this host gave the review a change of, back at its base version, is shown reverted and left out. */
    @Test
    public void revertedFilesAreShownButLeftOut() throws Exception {
        // The first add uses a.txt changed to "alpha2" and finishes straight from the review page
        // into a new review.
        write("a.txt", "alpha2");
        addToReview(UIName.ADD_CHANGES, Arrays.asList(project), wizard -> {
            assertEquals("a.txt", checkedFiles(wizard));
            press(wizard, UIName.WIZARD_NEXT);
            newReview(wizard, "Reverted files of dave");
            press(wizard, UIName.WIZARD_OK);
        });
        int reviewId = finishedReview();

        // a.txt is restored to its base and b.txt changed, so only b.txt is a new change for the
        // same review.
        git("checkout", "--", "a.txt");
        write("b.txt", "bravo2");
        addToReview(UIName.ADD_CHANGES, Arrays.asList(project), wizard -> {
            assertEquals("b.txt", checkedFiles(wizard));
            press(wizard, UIName.WIZARD_NEXT);
            existingReview(wizard, reviewId);
            press(wizard, UIName.WIZARD_NEXT);
            press(wizard, UIName.WIZARD_NEXT);
            // The summary counts one file, the reverted a.txt not among them.
            assertThat(ReviewEditorTest.shownText(wizard), containsString("1 file"));
            // Three Back presses lead from the summary past the supporting documents and review
            // pages to the changes page.
            for (int i = 0; i < 3; i++) {
                press(wizard, UIName.WIZARD_BACK);
            }
            assertEquals("b.txt", checkedFiles(wizard));
            assertThat(ReviewEditorTest.shownText(wizard), containsString("a.txt (reverted)"));
            press(wizard, UIName.WIZARD_OK);
        });
        assertEquals(reviewId, finishedReview());
        // Each add gives the review its own changelist; a.txt's earlier change stays and b.txt's
        // is added.
        assertEquals("[- -]\na.txt MODIFIED: alpha -> alpha2\n[- -]\nb.txt MODIFIED: bravo -> bravo2\n", held(reviewId));
    }

    @Test
    public void binaryFilesAreThoseTheServersPatternsName() throws Exception {
        List<String> patterns = Scm.parsePatterns(dave.call("systemAdminApi.systemApi.fileTypesApi.getBinaryFilePatterns",
                UiTestUtils.args()).getAsString() + "\n docs/*.txt");
        // The assertions pin the matching: the upper-case PNG name and the jar count as binary,
        // the docs pattern applies only under docs, and a folder named png does not make a file
        // binary.
        assertTrue(Scm.matches("images/Logo.PNG", patterns));
        assertTrue(Scm.matches("lib/x.jar", patterns));
        assertTrue(Scm.matches("docs/notes.txt", patterns));
        assertFalse(Scm.matches("src/notes.txt", patterns));
        assertFalse(Scm.matches("png/readme", patterns));
    }

    /** No resources: a warning and no wizard; no files checked: Finish asks first, and No adds nothing. */
    @Test
    public void anEmptySelectionAddsNothing() throws Exception {
        // The catcher is set before the command, because the warning shows while the command runs.
        UiTestUtils.DialogCatcher warning = new UiTestUtils.DialogCatcher(CollaboratorUI.PRODUCT_NAME + " Warning");
        // An empty selection makes the command warn instead of opening the wizard, so this call
        // needs no steps.
        PlatformUIUtils.executeCommand(window, CollaboratorUI.COMMAND_ADD_TO_REVIEW_ID,
                Collections.<String, Object> singletonMap("entry", UIName.ADD_CHANGES.name()), Collections.emptyList());
        assertThat(warning.await(), containsString("Select the files, folders or projects to add to a Review."));

        addToReview(UIName.ADD_CHANGES, Arrays.asList(project), wizard -> {
            // The working copy is unchanged since setup, so nothing is checked.
            assertEquals("", checkedFiles(wizard));
            press(wizard, UIName.WIZARD_NEXT);
            newReview(wizard, "Nothing of dave");
            // This catcher answers No to the question Finish asks when no files are checked.
            UiTestUtils.DialogCatcher confirmation = new UiTestUtils.DialogCatcher("Warning: No Files Selected",
                    dialog -> UiTestUtils.press(dialog, "No"));
            confirm(wizard, "0 files");
            assertThat(confirmation.await(), containsString("You have not selected any Files to add to this Review."));
            // After No the wizard stays open, so it is cancelled here.
            press(wizard, UIName.WIZARD_CANCEL);
        });
        // No Add to Review job was scheduled by either command.
        assertEquals(Collections.emptyList(), jobs);
    }

    @Test
    public void aRepositoryWithoutCommitsIsReported() throws Exception {
        // A second repository with an uncommitted file but no commit; repo now names it, and
        // importProject adds it to projects so cleanUp removes it too.
        repo = newRepository();
        write("a.txt", "alpha");
        IProject empty = importProject(repo);
        UiTestUtils.DialogCatcher error = new UiTestUtils.DialogCatcher(CollaboratorUI.PRODUCT_NAME + " Error");
        addToReview(UIName.ADD_CHANGES, Arrays.asList(empty), wizard -> {
            // The error shows while the wizard is open, so the steps wait for it before
            // cancelling.
            assertThat(error.await(), containsString(
                    "Error initalizing changed files. Git repo appears to be empty or in a detached HEAD state."));
            press(wizard, UIName.WIZARD_CANCEL);
        });
    }
}
