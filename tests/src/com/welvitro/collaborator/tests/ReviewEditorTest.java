/*
 * Opens reviews through the OpenReview command and checks what the editor shows by flattening a
 * widget tree into text with shownText. Each test sets the server preferences first, opens a
 * review by its id, and pumps the event loop until the expected title appears, because the editor
 * loads from the server asynchronously. One test changes the review through a separate JSON
 * client, waits for the open editor to show the change, and then restores the title. After each
 * test all editors are closed without saving, so the next test starts clean.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;

import java.net.URL;
import java.util.Collections;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

/**
 * J4: the OpenReview command opens the Review editor on a review of the server, and the editor
 * follows the server's changes.
 */
public class ReviewEditorTest {
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

    @After
    public void closeEditors() {
        // false means no save prompt, so a dirty editor cannot block the run with a dialog.
        page.closeAllEditors(false);
    }

    private IEditorPart openReview(int reviewId) throws Exception {
        // The review id goes in as a string command parameter; the next line relies on the command
        // making the opened editor the active one.
        PlatformUIUtils.executeCommand(page.getWorkbenchWindow(), CollaboratorUI.COMMAND_OPEN_REVIEW_ID,
                Collections.<String, Object> singletonMap(CollaboratorUI.COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID,
                        Integer.toString(reviewId)), null);
        return page.getActiveEditor();
    }

    /** @return every text the control shows, a line each */
    static String shownText(Control control) {
        // Walks the control and, when it is a Composite, all of its descendants depth-first, one
        // line per text; a Table adds a line per row and a Tree a line per item.
        StringBuilder texts = new StringBuilder();
        if (control instanceof Label) {
            texts.append(((Label) control).getText()).append('\n');
        } else if (control instanceof Text) {
            texts.append(((Text) control).getText()).append('\n');
        } else if (control instanceof StyledText) {
            texts.append(((StyledText) control).getText()).append('\n');
        } else if (control instanceof Link) {
            texts.append(((Link) control).getText()).append('\n');
        } else if (control instanceof Combo) {
            texts.append(((Combo) control).getText()).append('\n');
        } else if (control instanceof CCombo) {
            texts.append(((CCombo) control).getText()).append('\n');
        } else if (control instanceof Section) {
            texts.append(((Section) control).getText()).append('\n');
        } else if (control instanceof Table) {
            for (TableItem item : ((Table) control).getItems()) {
                // At least one column is read, because a table without columns still keeps its
                // item text at index 0. For example, two columns and three rows give three lines,
                // each holding two texts that are each followed by a space.
                for (int i = 0; i < Math.max(1, ((Table) control).getColumnCount()); i++) {
                    texts.append(item.getText(i)).append(' ');
                }
                texts.append('\n');
            }
        } else if (control instanceof Tree) {
            appendItems(texts, ((Tree) control).getItems());
        }
        // Not an else branch: a Section or a Table is also a Composite, so its own text comes
        // first and its children's texts follow.
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                texts.append(shownText(child));
            }
        }
        return texts.toString();
    }

    private static void appendItems(StringBuilder texts, TreeItem[] items) {
        for (TreeItem item : items) {
            texts.append(item.getText()).append('\n');
            // Each item is expanded as it is read, so the tree is left fully open afterwards.
            item.setExpanded(true);
            appendItems(texts, item.getItems());
        }
    }

    private static String editorText(IEditorPart editor) {
        // Reads the whole workbench window's shell rather than only the editor's area, so texts
        // from other parts of the window also count toward a match.
        return shownText(((Composite) editor.getSite().getShell()));
    }

    @Test
    public void openReviewShowsItsSections() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        IEditorPart editor = openReview(1);
        // Twenty seconds for the first load; the reads that follow run only once the title is
        // shown.
        UiTestUtils.waitUntil("the review", 20000, () -> editorText(editor).contains("Speed up the login page"));
        String shown = editorText(editor);
        assertThat(shown, containsString("General Information"));
        assertThat(shown, containsString("Bob Reviewer"));
        assertThat(shown, containsString("Review Materials"));
        assertThat(shown, containsString("Moving On"));
        // Only loading has happened so far, so the editor must report no unsaved changes.
        assertFalse("nothing edited yet", editor.isDirty());
    }

    @Test
    public void changesOnTheServerReachTheOpenEditor() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        IEditorPart editor = openReview(1);
        UiTestUtils.waitUntil("the review", 20000, () -> editorText(editor).contains("Speed up the login page"));

        // Another client (as the author elsewhere) renames the review through the protocol.
        GlobalOptions alice = new GlobalOptions();
        alice.setUrl(new URL(UiTestUtils.SERVER_URL));
        alice.setUser("alice");
        alice.setPassword("alice-pass");
        // A client with its own options and connection, so the change reaches the server the way
        // another user's would rather than through the editor.
        JsonClient elsewhere = new JsonClient(alice, new NullClient());
        elsewhere.call("commandsApi.editReview", editTitle("Speed up the login page, retitled elsewhere"));
        try {
            // Thirty seconds, longer than the load wait, because the editor has to pick up a
            // change it did not make itself.
            UiTestUtils.waitUntil("the new title", 30000, () -> editorText(editor).contains("retitled elsewhere"));
        } finally {
            // Restores the title whether or not the wait failed, because the other tests look for
            // the original title of review 1.
            elsewhere.call("commandsApi.editReview", editTitle("Speed up the login page"));
        }
    }

    /**
     * Builds the arguments [1, {"title": title}]: the review id first, then an object that holds
     * only the field to change.
     */
    private static JsonArray editTitle(String title) {
        JsonArray args = new JsonArray();
        args.add(1);
        JsonObject changes = new JsonObject();
        changes.addProperty("title", title);
        args.add(changes);
        return args;
    }

    @Test
    public void aReviewThatDoesNotExistIsReported() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        UiTestUtils.DialogCatcher error = new UiTestUtils.DialogCatcher("Collaborator Error");
        // The catcher closes the error dialog that opening review 99 raises, and that dialog's
        // text must name the missing id.
        openReview(99);
        assertThat(error.await(), containsString("Review 99 does not exist"));
    }
}
