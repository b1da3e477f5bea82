/*
 * UI tests of the commit item that a completed review with local git changes puts in the action
 * items view. Setup builds the review without the UI: it commits a file and changes it, creates a
 * review and uploads the change with the client library's commands, and sets the review to
 * COMPLETED through a test call on the server. Each test then double-clicks the item, answers the
 * commit wizard from a DialogCatcher callback, and checks the repository with git once the item
 * has gone.
 */
package com.welvitro.collaborator.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.client.commands.CommandAddChanges;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewCreate;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.standalone.ActionItemsRefreshJob;
import com.welvitro.collaborator.ui.ActionItemsBlock;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.swt.RightSizeText;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J8: the commit item of a completed review with local git changes opens the commit wizard, whose
 * Finish commits the reviewed change with git (or only dismisses the item) and removes the item.
 */
public class CommitReviewTest {
    /**
     * Shown in setup and hidden in closeView.
     */
    private static final String VIEW_ID = "com.welvitro.collaborator.ui.views.ActionItemsView";
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    private File repository;
    private String reviewText;
    /**
     * The action items table the setup finds; row reads it by review text.
     */
    private Table table;

    /**
     * As dave (whose items no other test reads): a git repository with a committed file changed
     * locally, a review of that change uploaded as the client does, completed; the view shows it.
     */
    @Before
    public void completedReviewOfALocalChange() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "dave", "dave-pass");
        repository = Files.createTempDirectory("commit-review").toFile().getCanonicalFile();
        git("init", "-q");
        git("config", "user.name", "Dave Moderator");
        git("config", "user.email", "dave@example.com");
        // Committed as "hello\n" and then changed on disk to "hello, world\n", the local change
        // the review holds and the wizard may commit.
        FileUtils.writeStringToFile(new File(repository, "greeting.txt"), "hello\n", StandardCharsets.UTF_8);
        git("add", "greeting.txt");
        git("commit", "-q", "-m", "Initial");
        FileUtils.writeStringToFile(new File(repository, "greeting.txt"), "hello, world\n", StandardCharsets.UTF_8);

        IProgressMonitor monitor = new NullProgressMonitor();
        // Logs in with the server preferences set just above.
        UserInfo dave = Collaborator.jsonLogin();
        CommandReviewCreate create = new CommandReviewCreate();
        create.setTitle("Greet the world");
        Collaborator.executeJson(create, dave, new ScmOptions(), monitor);
        int reviewId = create.getCreatedReviewInfo().getReviewId();
        // The modified checkouts are computed once here and handed back whenever the file spec
        // asks for them.
        final List<IScmLocalCheckout> changed = ((GitClientConfiguration) GitSystem.INSTANCE.detect(repository, monitor))
                .getModifiedCheckouts(repository, monitor);
        CommandAddChanges add = new CommandAddChanges();
        add.setReview(Integer.toString(reviewId));
        // The file spec names only greeting.txt and returns the checkouts found above, whatever
        // options or previous paths it is given.
        add.setFileSpecs(new ILocalCheckoutsRef[] { new ILocalCheckoutsRef() {
            public List<File> getResolvedPaths() {
                return Collections.singletonList(new File(repository, "greeting.txt"));
            }

            public List<IScmLocalCheckout> getCheckouts(IScmOptions options, IAskUser askUser, List<File> previous,
                    IProgressMonitor m) {
                return changed;
            }
        } });
        Collaborator.executeJson(add, dave, new ScmOptions(), monitor);

        // A separate client with explicit server address and credentials makes the test-only phase
        // call.
        GlobalOptions options = new GlobalOptions();
        options.setUrl(new URL(UiTestUtils.SERVER_URL));
        options.setUser("dave");
        options.setPassword("dave-pass");
        JsonArray args = new JsonArray();
        // The arguments are the review id followed by the phase name.
        args.add(reviewId);
        args.add("COMPLETED");
        new JsonClient(options, new NullClient()).call("test.setReviewPhase", args);

        // Must equal column 1 of the item's row and the commit message the wizard starts with.
        reviewText = "Review #" + reviewId + ": Greet the world";
        page.showView(VIEW_ID);
        // The view's table is the one inside the ActionItemsBlock of the workbench window's shell.
        table = UiTestUtils.find(UiTestUtils.find((Composite) page.getWorkbenchWindow().getShell(), ActionItemsBlock.class),
                Table.class);
        // The view fills after its refresh, so the code waits up to 20 seconds for the review's
        // row.
        UiTestUtils.waitUntil("the commit item", 20000, () -> row() >= 0);
        assertEquals("Commit the reviewed changes", table.getItem(row()).getText(0));
    }

    @After
    public void closeView() throws Exception {
        page.hideView(page.findView(VIEW_ID));
        // The refresh job outlives the view; stopped, it logs in no more during later tests.
        ActionItemsRefreshJob.INSTANCE.stop();
        FileUtils.deleteDirectory(repository);
    }

    private String git(String... args) {
        // The output keeps its trailing newline, which the expected "Initial\n" and status lines
        // rely on.
        return GitSystem.run(repository, args);
    }

    /** @return the row of the review's item in the view's table, -1 if there is none */
    private int row() {
        // The row whose column 1 is the review text; -1 both before the item appears and after it
        // has gone.
        for (int i = 0; i < table.getItemCount(); i++) {
            if (table.getItem(i).getText(1).equals(reviewText)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the review's item as a double-click does, answers the wizard that opens once its page
     * has loaded, and waits for the item to leave the view.
     */
    private void openItemAndFinish(Consumer<Shell> answer) {
        // Set before the item is opened, so an error shown while it opens is caught.
        UiTestUtils.DialogCatcher error = new UiTestUtils.DialogCatcher("Collaborator Error");
        Throwable[] failure = new Throwable[1];
        UiTestUtils.DialogCatcher wizard = new UiTestUtils.DialogCatcher("Commit Changes for " + reviewText, shell -> {
            try {
                // Finish is matched with its mnemonic ampersand removed.
                Button finish = UiTestUtils.findAll(shell, Button.class).stream()
                        .filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().get();
                // Finish is enabled only once the commit data has loaded, up to 20 seconds.
                UiTestUtils.waitUntil("the commit data", 20000, finish::isEnabled);
                // The commit message starts as the review text.
                assertEquals(reviewText, UiTestUtils.find(shell, RightSizeText.class).getText());
                answer.accept(shell);
                UiTestUtils.press(shell, "Finish");
            } catch (Throwable e) {
                failure[0] = e;
                // Closing the wizard on failure lets the double-click return so the failure can be
                // reported.
                shell.close();
            }
        });
        table.setSelection(row());
        // A DefaultSelection event opens the item as a double-click does.
        table.notifyListeners(SWT.DefaultSelection, new Event());
        // Stop tells whether the wizard appeared; it must have.
        assertTrue("the wizard opened", wizard.stop());
        // An error dialog seen while opening fails the test with its text.
        if (error.stop()) {
            fail(error.await());
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // Finish removes the item, so the row must vanish within 20 seconds.
        UiTestUtils.waitUntil("the item to go", 20000, () -> row() < 0);
    }

    @Test
    public void finishCommitsTheReviewedChangeAndTheItemGoes() throws Exception {
        // The message field is changed before Finish, and the new commit must carry it.
        openItemAndFinish(shell -> UiTestUtils.find(shell, RightSizeText.class).setText("Greet the whole world"));
        assertEquals("Greet the whole world\n", git("log", "-1", "--format=%s"));
        // The committed file holds the reviewed content, and the working copy is left clean.
        assertEquals("hello, world\n", git("show", "HEAD:greeting.txt"));
        assertEquals("", git("status", "--porcelain"));
    }

    @Test
    public void onlyDismissCommitsNothingAndTheItemGoes() throws Exception {
        openItemAndFinish(shell -> {
            Button dismissOnly = UiTestUtils.findAll(shell, Button.class).stream()
                    .filter(b -> b.getText().startsWith("Only dismiss Action Item")).findFirst().get();
            // Choosing only to dismiss leaves the change uncommitted.
            dismissOnly.setSelection(true);
            dismissOnly.notifyListeners(SWT.Selection, new Event());
        });
        // HEAD stays at the first commit and greeting.txt is still shown as modified.
        assertEquals("Initial\n", git("log", "-1", "--format=%s"));
        assertEquals(" M greeting.txt\n", git("status", "--porcelain"));
    }
}
