package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.json.api.JsonClient;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * J4a-J4k: each action of the Review editor, driven through its widgets, changes the review on the
 * stand-in (read back through the project's JSON client) and the editor shows the new state; then
 * the rules they rest on. Reviews 5-11 of the stand-in's data are these tests' own (dave is their
 * author); what a test changes on review 1 it restores.
 */
public class ReviewEditorActionsTest {
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    private final Shell shell = page.getWorkbenchWindow().getShell();
    /** Closes an error the test did not expect, which then fails it, instead of waiting on it. */
    private final UiTestUtils.DialogCatcher error = new UiTestUtils.DialogCatcher("Collaborator Error");

    @After
    public void closeEditors() {
        page.closeAllEditors(false);
        if (error.stop()) {
            fail(error.await());
        }
    }

    // ---- J4a general information ----

    @Test
    public void editTitleCustomFieldAndGroupThenSave() throws Exception {
        IEditorPart editor = open("alice", 1);
        try {
            after("Title:", Text.class).setText("Speed up the login page, edited");
            after("Ticket:", StyledText.class).setText("BUG-43");
            Combo group = after("Group:", Combo.class);
            // The groups load in the background. The combo is only used once all three have
            // arrived.
            UiTestUtils.waitUntil("the groups", 20000, () -> group.getItemCount() == 3);
            choose(group, "Billing Team");
            // The server is read right after this, so the test relies on doSave reaching the
            // server before it returns.
            editor.doSave(new NullProgressMonitor());
            JsonObject info = summary("alice", 1).getAsJsonObject("generalInfo");
            assertEquals("Speed up the login page, edited", info.get("title").getAsString());
            assertEquals("[\"BUG-43\"]", info.getAsJsonObject("customFieldValues").get("Ticket").toString());
            assertEquals("grp-billing", info.getAsJsonObject("group").get("guid").getAsString());
            // The editor takes the saved state asynchronously, so its display is polled. Each
            // value is matched up to the line's end.
            UiTestUtils.waitUntil("the saved review", 20000, () -> !editor.isDirty()
                    && shown().contains("Speed up the login page, edited\n") && shown().contains("BUG-43\n")
                    && shown().contains("Billing Team\n"));
        } finally {
            // Review 1 is restored in finally, because other tests expect its original title,
            // ticket and group.
            call("alice", "commandsApi.editReview", 1, JsonParser.parseString("{\"title\": \"Speed up the login page\","
                    + " \"customFieldValues\": {\"Ticket\": [\"BUG-42\"]}, \"groupGuid\": \"grp-web\"}"));
        }
    }

    @Test
    public void clearingAMultiSelectionFieldIsSaved() throws Exception {
        IEditorPart editor = open("alice", 1);
        try {
            org.eclipse.swt.widgets.List platforms = after("Platforms:", org.eclipse.swt.widgets.List.class);
            platforms.deselectAll();
            // In SWT, deselectAll fires no event, so the selection listener is notified by hand.
            // Without this the editor would not see the change.
            platforms.notifyListeners(SWT.Selection, new Event());
            editor.doSave(new NullProgressMonitor());
            // A multi-selection field emptied in the editor is left out of the saved values
            // altogether, not saved with an empty list.
            assertFalse(summary("alice", 1).getAsJsonObject("generalInfo").getAsJsonObject("customFieldValues")
                    .has("Platforms"));
        } finally {
            call("alice", "commandsApi.editReview", 1,
                    JsonParser.parseString("{\"customFieldValues\": {\"Platforms\": [\"Linux\", \"Windows\"]}}"));
        }
    }

    @Test
    public void aReviewerMayNotEditTheReviewsCustomFields() throws Exception {
        open("bob", 1);
        assertFalse(after("Overview:", StyledText.class).getEditable());
    }

    @Test
    public void theTemplateIsChosenOnlyWithTheEditionFeature() throws Exception {
        open("alice", 1);
        assertThat(shown(), not(containsString("Template:")));
        // The editor is closed so the next open builds the form again, this time with the feature
        // on.
        page.closeAllEditors(false);
        call("alice", "test.setEditionFeatures", JsonParser.parseString("{\"multipleWorkflows\": true}"));
        try {
            // Logging in again makes the client take the changed edition features.
            Collaborator.jsonLogin();
            open("alice", 1);
            Combo templates = after("Template:", Combo.class);
            UiTestUtils.waitUntil("the templates", 20000, () -> templates.getItemCount() == 2);
            assertEquals("[Confidential Review, Standard Review]", Arrays.toString(templates.getItems()));
            assertEquals("Standard Review", templates.getText());
        } finally {
            // The feature is switched off and the client logs in again in finally, so later tests
            // see no template row even if this one fails.
            call("alice", "test.setEditionFeatures", JsonParser.parseString("{\"multipleWorkflows\": false}"));
            Collaborator.jsonLogin();
        }
    }

    @Test
    public void theServerGoneWhileTemplatesAndGroupsLoadIsReported() throws Exception {
        // The shared catcher is stopped so it does not take the two expected errors. Each of the
        // two catchers takes one.
        error.stop();
        UiTestUtils.DialogCatcher first = new UiTestUtils.DialogCatcher("Collaborator Error");
        UiTestUtils.DialogCatcher second = new UiTestUtils.DialogCatcher("Collaborator Error");
        call("alice", "test.setEditionFeatures", JsonParser.parseString("{\"multipleWorkflows\": true}"));
        try {
            Collaborator.jsonLogin();
            // The editor's templates and groups start to load once the server has gone away.
            Job.getJobManager().suspend();
            open("alice", 1);
            UiTestUtils.setServerPrefs("http://127.0.0.1:1/", "alice", "alice-pass");
            Job.getJobManager().resume();
            String shown = first.await() + second.await();
            assertThat(shown, containsString("Error connecting to server to load Templates"));
            assertThat(shown, containsString("Error connecting to server to load Groups"));
        } finally {
            first.stop();
            second.stop();
            // Resuming again in finally keeps a failure before the first resume from leaving every
            // job held for the rest of the run.
            Job.getJobManager().resume();
            call("alice", "test.setEditionFeatures", JsonParser.parseString("{\"multipleWorkflows\": false}"));
            UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
            Collaborator.jsonLogin();
        }
    }

    @Test
    public void aTemplateChangedElsewhereIsTakenWithoutTheTemplateChoice() throws Exception {
        open("alice", 1);
        Text reference = after("Reference:", Text.class);
        StringBuffer logged = new StringBuffer();
        ILogListener log = (status, plugin) -> logged.append(status.getMessage()).append('\n');
        Platform.addLogListener(log);
        call("alice", "commandsApi.editReview", 1, JsonParser.parseString("{\"templateName\": \"Confidential Review\"}"));
        try {
            // The confidential template has no remote system links; the editor takes it at its next refresh.
            UiTestUtils.waitUntil("the new template", 20000, () -> !reference.isVisible()
                    && Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Retrieving ")));
            // This drains the display queue, so the refresh's queued UI work runs and any
            // exception it throws is logged before the listener is removed.
            while (shell.getDisplay().readAndDispatch()) {
            }
        } finally {
            Platform.removeLogListener(log);
            call("alice", "commandsApi.editReview", 1, JsonParser.parseString("{\"templateName\": \"Standard Review\"}"));
        }
        // The workbench logs an exception thrown while dispatching events under this message.
        assertThat(logged.toString(), not(containsString("Unhandled event loop exception")));
    }

    // ---- J4b open in browser ----

    @Test
    public void openInBrowserOpensTheReviewsPage() throws Exception {
        IEditorPart editor = open("alice", 1);
        // The workbench's browser support: a stand-in for the browser takes what it is to open.
        List<String> opened = new ArrayList<String>();
        IHandlerService handlers = editor.getSite().getService(IHandlerService.class);
        // This handler takes the command while the editor is active, so no browser opens and the
        // URL is only recorded.
        IHandlerActivation browser = handlers.activateHandler(CollaboratorUI.COMMAND_OPEN_BROWSER, new AbstractHandler() {
            @Override
            public Object execute(ExecutionEvent event) {
                // add always returns true, which becomes the handler's result.
                return opened.add(event.getParameter(CollaboratorUI.COMMAND_OPEN_BROWSER_PARAM_URL));
            }
        });
        try {
            press(action("Open Review in"));
        } finally {
            // Deactivating in finally gives the command its own handler back for later tests.
            handlers.deactivateHandler(browser);
        }
        // Exactly one URL is expected: the server URL followed by the review's path, for example
        // ".../ui/review/1".
        assertEquals(Collections.singletonList(UiTestUtils.SERVER_URL + "ui/review/1"), opened);
    }

    // ---- J4c-e the review's phase ----

    @Test
    public void deleteAReviewInPlanning() throws Exception {
        open("dave", 5);
        // The catcher must exist before the press, because the confirmation opens during the press
        // and waits for an answer.
        answer("Confirm Delete Review", "Yes");
        press(action("Delete Review"));
        try {
            // Once the review is deleted, the summary call throws with the server's message.
            summary("dave", 5);
            fail("review 5 is still there");
        } catch (Exception e) {
            assertThat(e.getMessage(), containsString("Review 5 does not exist"));
        }
        assertThat(shown(), containsString("This Review has been deleted"));
    }

    @Test
    public void cancelAReview() throws Exception {
        movePhase(6, "Cancel Review", "CANCELLED");
    }

    @Test
    public void rejectAReview() throws Exception {
        movePhase(7, "Reject Review", "REJECTED");
    }

    @Test
    public void reopenACompletedReview() throws Exception {
        movePhase(8, "Reopen Review", "INSPECTING");
        // Reopening clears the completion date on the server, not just the phase.
        assertTrue(summary("dave", 8).getAsJsonObject("generalInfo").get("completionDate").isJsonNull());
        assertThat(shown(), containsString("(In Progress)"));
    }

    /** Runs the General Information action on dave's review, confirms it, and checks the phase it moves to. */
    private void movePhase(int reviewId, String action, String phase) throws Exception {
        open("dave", reviewId);
        answer("Confirm " + action, "Yes");
        press(action(action));
        assertEquals(phase, summary("dave", reviewId).getAsJsonObject("movingOn").get("phase").getAsString());
        // For example, "INSPECTING" becomes "Phase: Inspecting", as the editor shows it.
        String shownPhase = "Phase: " + phase.charAt(0) + phase.substring(1).toLowerCase();
        UiTestUtils.waitUntil(shownPhase, 20000, () -> shown().contains(shownPhase));
    }

    // ---- J4f-J4i participants ----

    @Test
    public void addChangeAndRemoveParticipantsThenSave() throws Exception {
        IEditorPart editor = open("dave", 9);
        // A role's label carries the role's rule while it is broken, and only the role's name once
        // it is kept.
        assertEquals("Reviewer - minimum 1 more required", roleLabel("Reviewer").getText());
        addParticipant("bob", "Add Moderator");
        addParticipant("carol", "Add Moderator");
        // Two moderators break the limit of one, which the label reports.
        assertEquals("Moderator - maximum 1 allowed", roleLabel("Moderator").getText());
        // Moving one moderator to reviewer and removing the other leaves each role within its
        // limits.
        menu(roleTable("Moderator"), "Bob Reviewer", "Change Role to Reviewer");
        menu(roleTable("Moderator"), "Carol Observer", "Remove");
        assertEquals("Reviewer", roleLabel("Reviewer").getText());
        assertEquals("Moderator", roleLabel("Moderator").getText());
        editor.doSave(new NullProgressMonitor());
        // Only the server's list counts here. The author comes first, then the reviewer that was
        // kept.
        assertEquals("[Dave Moderator author, Bob Reviewer reviewer]", participants(9));
        UiTestUtils.waitUntil("the saved participants", 20000, () -> !editor.isDirty()
                && rows(roleTable("Reviewer")).startsWith("Bob Reviewer") && rows(roleTable("Moderator")).isEmpty());
    }

    @Test
    public void aGroupThatIsNoReviewPoolLeavesTheCandidatesSelectable() throws Exception {
        open("dave", 9);
        after("Filter:", Text.class).setText("Team");
        Table candidates = after("Filter:", Table.class);
        assertThat(rows(candidates), containsString("Web Team"));
        // A matched group that is not a review pool must not disable the candidate table.
        assertTrue(candidates.getEnabled());
    }

    @Test
    public void pokeAParticipant() throws Exception {
        open("dave", 10);
        UiTestUtils.DialogCatcher poked = new UiTestUtils.DialogCatcher("Poked");
        menu(roleTable("Reviewer"), "Carol Observer", "Poke");
        assertThat(poked.await(), containsString("Poked Carol Observer"));
        assertEquals("ACTIVE", participant(10, "Carol Observer").get("state").getAsString());
        // The images are compared by identity, so this relies on getImage returning the same
        // instance each time.
        UiTestUtils.waitUntil("Carol working", 20000, () -> item(roleTable("Reviewer"), "Carol").getImage()
                == CollaboratorUI.getImage("IMG_USER_ACTIVE"));
    }

    @Test
    public void takeAReviewPoolSlot() throws Exception {
        IEditorPart editor = open("bob", 10);
        menu(roleTable("Reviewer"), "Senior Reviewers", "Take this Review Pool selection");
        editor.doSave(new NullProgressMonitor());
        JsonObject bob = participant(10, "Bob Reviewer");
        assertEquals("reviewer", bob.get("role").getAsString());
        assertEquals("grp-pool", bob.getAsJsonObject("poolGroup").get("guid").getAsString());
        UiTestUtils.waitUntil("Bob in the slot", 20000, () -> !editor.isDirty()
                && rows(roleTable("Reviewer")).matches("(Carol Observer \\(CO\\)\n|Bob Reviewer \\(BR\\)\n){2}"));
    }

    @Test
    public void editAParticipantsCustomFieldThenSave() throws Exception {
        IEditorPart editor = open("dave", 10);
        Table table = table("Name");
        // setSelection fires no event either. Notifying Selection makes the editor show this
        // participant's custom fields.
        table.setSelection(item(table, "Carol Observer"));
        table.notifyListeners(SWT.Selection, new Event());
        after("Hours spent:", StyledText.class).setText("2.5");
        editor.doSave(new NullProgressMonitor());
        assertEquals("[\"2.5\"]", participant(10, "Carol Observer").getAsJsonObject("customFieldValues")
                .get("Hours spent").toString());
        // Columns 0 and 1 are each followed by a space, for example "Carol Observer 2.5 ".
        UiTestUtils.waitUntil("the saved hours", 20000, () -> !editor.isDirty() && rows(table, 0, 1).contains("Carol Observer 2.5 "));
    }

    @Test
    public void aReviewerSavesHisOwnParticipantCustomField() throws Exception {
        IEditorPart editor = open("bob", 1);
        UiTestUtils.DialogCatcher refused = new UiTestUtils.DialogCatcher("Action not allowed");
        try {
            after("Hours spent:", StyledText.class).setText("2");
            editor.doSave(new NullProgressMonitor());
            // A refusal here means the server rejected the save. Its text becomes the failure
            // message.
            if (refused.stop()) {
                fail(refused.await());
            }
            assertEquals("[\"2\"]", participant(1, "Bob Reviewer").getAsJsonObject("customFieldValues").get("Hours spent")
                    .toString());
            UiTestUtils.waitUntil("the saved hours", 20000, () -> !editor.isDirty()
                    && rows(table("Name"), 0, 1).contains("Bob Reviewer 2 "));
        } finally {
            // The original hours are restored through the review's author in finally.
            call("alice", "commandsApi.editReview", 1, JsonParser.parseString("{\"participantCustomFieldValues\": [{\"login\":"
                    + " \"bob\", \"title\": \"Hours spent\", \"values\": [\"1.5\"]}]}"));
        }
    }

    @Test
    public void theParticipantCustomFieldsStayWhenAHiddenReviewIsCompleted() throws Exception {
        open("alice", 1);
        // Opening review 2 hides review 1's editor, so the phase change reaches a hidden editor.
        open("alice", 2);
        call("alice", "test.setReviewPhase", 1, "COMPLETED");
        try {
            UiTestUtils.waitUntil("the completed review", 20000, () -> shown().contains("Phase: Completed"));
            // All such sections must stay visible, including the one in the hidden editor.
            assertTrue(UiTestUtils.findAll(shell, Section.class).stream()
                    .filter(s -> s.getText().equals("Participant Custom Fields")).allMatch(Section::getVisible));
        } finally {
            call("alice", "test.setReviewPhase", 1, "INSPECTING");
        }
    }

    @Test
    public void aFieldOfAnotherRoleStaysLockedWhenTheReviewMayBeChangedAgain() throws Exception {
        // The review is opened while cancelled, with its fields locked. Returning to inspection
        // may unlock some fields, but not those of another role.
        call("dave", "test.setReviewPhase", 10, "CANCELLED");
        try {
            open("dave", 10);
            Table table = table("Name");
            table.setSelection(item(table, "Carol Observer"));
            table.notifyListeners(SWT.Selection, new Event());
            call("dave", "test.setReviewPhase", 10, "INSPECTING");
            press(action("Refresh from server"));
            UiTestUtils.waitUntil("the review in inspection", 20000, () -> shown().contains("Phase: Inspecting"));
            assertFalse(after("Focus:", Combo.class).getEnabled());
        } finally {
            // Resetting in finally covers a failure before the phase was set back.
            call("dave", "test.setReviewPhase", 10, "INSPECTING");
        }
    }

    // ---- review materials ----

    @Test
    public void combineAllChangelistsShowsTheMaterialsAsOneChangelist() throws Exception {
        open("alice", 1);
        Tree tree = UiTestUtils.findAll(shell, Tree.class).stream()
                .filter(t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals("Materials")).findFirst().get();
        TreeItem materials = tree.getItem(0);
        // The tree shows the repository as one node with two changelists under it.
        assertEquals("Git: webapp (main) 2", materials.getText() + " " + materials.getItemCount());
        tree.setSelection(materials);
        Menu menu = tree.getMenu();
        // Notifying Show lets the menu's show listeners fill and enable its items, as they would
        // when the menu opens.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem combine = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("Combine All Changelists"))
                .findFirst().get();
        // notifyListeners does not toggle a check item, so the state its listener reads is set
        // first.
        combine.setSelection(true);
        press(combine);
        // Combined, the changelists become one node named by both commit ids.
        UiTestUtils.waitUntil("one changelist", 20000, () -> materials.getItemCount() == 1
                && materials.getItem(0).getText().equals("a1b2c3d, e4f5a6b"));
        String files = ReviewEditorTest.shownText(tree);
        assertThat(files, containsString("LoginController.java\n"));
        assertThat(files, containsString("login.css\n"));
    }

    // ---- J4j checklists, J4k remote system links ----

    @Test
    public void addTickAndRemoveAChecklist() throws Exception {
        open("dave", 10);
        choose(after("Checklist:", Combo.class), "Release readiness");
        answer("Confirm Add this checklist", "Yes");
        UiTestUtils.press(shell, "Add Checklist");
        assertEquals("[Web security, Release readiness]", checklists(10));
        CTabItem added = tab("Release readiness");
        Table items = UiTestUtils.find((Composite) added.getControl(), Table.class);
        // Column 1 holds the items' texts.
        assertEquals("Release notes updated\nMigration tested\n", rows(items, 1));

        // Each row keeps its check button in the item's data under "CheckButton".
        Button tick = (Button) items.getItem(1).getData("CheckButton");
        tick.setSelection(true);
        tick.notifyListeners(SWT.Selection, new Event());
        // This reads the second item of the second checklist, the one just added.
        JsonObject item = summary("dave", 10).getAsJsonArray("reviewChecklists").get(1).getAsJsonObject()
                .getAsJsonArray("checklistItems").get(1).getAsJsonObject();
        assertTrue(item.get("status").getAsBoolean());
        assertEquals("Dave Moderator", item.getAsJsonObject("user").get("displayName").getAsString());
        assertEquals("Dave Moderator", items.getItem(1).getText(2));

        answer("Confirm Remove this checklist", "Yes");
        // The tab is closed through its own close button, which asks for the confirmation above.
        close(added);
        assertEquals("[Web security]", checklists(10));
        assertTrue(added.isDisposed());
        // Only the first checklist's tab is left in the folder.
        assertEquals(1, tab("Web security").getParent().getItemCount());
    }

    @Test
    public void aRemovedChecklistIsNotSaved() throws Exception {
        IEditorPart editor = open("dave", 10);
        choose(after("Checklist:", Combo.class), "Release readiness");
        answer("Confirm Add this checklist", "Yes");
        UiTestUtils.press(shell, "Add Checklist");
        after("Evidence:", StyledText.class).setText("Checked on staging");
        answer("Confirm Remove this checklist", "Yes");
        close(tab("Release readiness"));
        UiTestUtils.DialogCatcher refused = new UiTestUtils.DialogCatcher("Action not allowed");
        editor.doSave(new NullProgressMonitor());
        // No refusal means the removed checklist's evidence was not sent with the save.
        assertFalse(refused.stop());
    }

    @Test
    public void aTickTheServerRefusesIsTakenBack() throws Exception {
        // dave takes no part in review 1
        open("dave", 1);
        Table items = UiTestUtils.find((Composite) tab("Web security").getControl(), Table.class);
        Button tick = (Button) items.getItem(1).getData("CheckButton");
        UiTestUtils.DialogCatcher refused = new UiTestUtils.DialogCatcher("Operation canceled");
        tick.setSelection(true);
        tick.notifyListeners(SWT.Selection, new Event());
        assertThat(refused.await(), containsString("You are not a participant of this review"));
        // After the refusal, the tick is taken back and the user cell goes back to "-".
        assertFalse(tick.getSelection());
        assertEquals("-", items.getItem(1).getText(2));
    }

    @Test
    public void aChecklistFieldColumnShowsOnlyInItsPhases() throws Exception {
        int reviewId = call("dave", "commandsApi.createReview", JsonParser.parseString("{\"title\": \"Check the phases\"}"))
                .getAsJsonObject().get("reviewId").getAsInt();
        call("dave", "reviewApi.addReviewChecklist", reviewId, 2);
        open("dave", reviewId);
        // Evidence is shown from inspection on.
        Table items = UiTestUtils.find((Composite) tab("Release readiness").getControl(), Table.class);
        // Column widths are set after the table is laid out. A width of 0 hides a column.
        UiTestUtils.waitUntil("the columns", 20000, () -> items.getColumn(1).getWidth() > 0);
        // Column 4 is Evidence, which stays hidden while the review is in planning.
        assertEquals(0, items.getColumn(4).getWidth());
        call("dave", "test.setReviewPhase", reviewId, "INSPECTING");
        UiTestUtils.waitUntil("the Evidence column", 20000, () -> items.getColumn(4).getWidth() > 0);
        // The five columns share the table's width.
        assertEquals(items.getClientArea().width / 5.0, items.getColumn(1).getWidth(), 10);
        assertEquals(items.getClientArea().width / 5.0, items.getColumn(4).getWidth(), 10);
    }

    @Test
    public void addRefreshAndRemoveARemoteSystemLink() throws Exception {
        open("dave", 10);
        after("Reference:", Text.class).setText("BUG-99");
        Combo systems = after("Remote Sytem:", Combo.class);
        assertEquals("[Build Server, Issue Tracker]", Arrays.toString(systems.getItems()));
        choose(systems, "Issue Tracker");
        UiTestUtils.press(shell, "Add Remote System");
        JsonObject link = summary("dave", 10).getAsJsonArray("remoteSystemItems").get(0).getAsJsonObject();
        assertEquals("BUG-99 Open https://bugs.example.com/show?key=BUG-99", link.get("title").getAsString() + " "
                + link.get("status").getAsString() + " " + link.get("url").getAsString());
        Table table = table("Remote System");
        // Five columns, each followed by a space, give "Issue Tracker  OPEN   " for one row.
        assertEquals("Issue Tracker  OPEN   \n", rows(table, 0, 1, 2, 3, 4));

        // The refresh and remove buttons are kept in the row's data.
        press((Button) table.getItem(0).getData("RefreshButton"));
        String status = summary("dave", 10).getAsJsonArray("remoteSystemItems").get(0).getAsJsonObject().get("status")
                .getAsString();
        assertThat(status, containsString("Open (refreshed "));
        // The table shows the server's status upper-cased.
        assertEquals(status.toUpperCase(), table.getItem(0).getText(2));

        answer("Confirm Remove Remote System", "Yes");
        press((Button) table.getItem(0).getData("RemoveButton"));
        assertEquals(0, summary("dave", 10).getAsJsonArray("remoteSystemItems").size());
        assertEquals(0, table.getItemCount());
    }

    @Test
    public void theServerGoneWhenRefreshingOrAddingALinkIsSaid() throws Exception {
        open("alice", 1);
        Table table = table("Remote System");
        // The address changes only after the editor has loaded, so only the refresh and the add
        // meet the refused connection.
        UiTestUtils.setServerPrefs("http://127.0.0.1:1/", "alice", "alice-pass");
        try {
            UiTestUtils.DialogCatcher refresh = new UiTestUtils.DialogCatcher("Operation canceled");
            press((Button) table.getItem(0).getData("RefreshButton"));
            assertThat(refresh.await(), containsString("Connection refused"));
            after("Reference:", Text.class).setText("BUG-100");
            choose(after("Remote Sytem:", Combo.class), "Issue Tracker");
            UiTestUtils.DialogCatcher add = new UiTestUtils.DialogCatcher("Operation canceled");
            UiTestUtils.press(shell, "Add Remote System");
            assertThat(add.await(), containsString("Connection refused"));
        } finally {
            // The address is restored in finally so later tests reach the server again.
            UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        }
    }

    // ---- J4l Moving On ----

    @Test
    public void theParticipantsFinishAndTheReviewCompletes() throws Exception {
        int reviewId = call("dave", "commandsApi.createReview", JsonParser.parseString("{\"title\": \"Finish me\"}"))
                .getAsJsonObject().get("reviewId").getAsInt();
        call("dave", "commandsApi.setParticipants", reviewId, JsonParser.parseString(
                "[{\"role\": \"author\", \"userId\": 4}, {\"role\": \"reviewer\", \"userId\": 2}]"), new JsonArray());
        call("dave", "test.setReviewPhase", reviewId, "INSPECTING");
        String item = "Review #" + reviewId + ":";
        // While the reviewer still has to review, the review appears among that user's action
        // items.
        assertThat(call("bob", "userApi.getActionItems").toString(), containsString(item));

        open("bob", reviewId);
        assertThat(shown(), containsString("No defects have been opened.  If you finish the review now"));
        press(finishButton());
        assertThat(participant(reviewId, "Bob Reviewer").get("state").getAsString(), containsString("FINISHED"));
        // Once the reviewer has finished, the button is no longer offered, though the review stays
        // in inspection until the author finishes.
        UiTestUtils.waitUntil("bob finished", 20000, () -> shown().contains("You have already indicated") && finishButton() == null);
        assertThat(call("bob", "userApi.getActionItems").toString(), not(containsString(item)));
        assertThat(shown(), containsString("Phase: Inspecting"));

        // The author's finish, as the last participant to finish, completes the review.
        page.closeAllEditors(false);
        open("dave", reviewId);
        press(finishButton());
        assertEquals("COMPLETED", summary("dave", reviewId).getAsJsonObject("movingOn").get("phase").getAsString());
        UiTestUtils.waitUntil("the completed review", 20000, () -> shown().contains("Phase: Completed") && finishButton() == null);
    }

    @Test
    public void aParticipantWithUnreadCommentsCanNotFinish() throws Exception {
        open("alice", 1);
        assertThat(shown(), containsString("Cannot complete the review: You have unread comments."));
        // With unread comments the editor offers no finish, and the server refuses the call as
        // well.
        assertEquals(null, finishButton());
        try {
            call("alice", "commandsApi.finishReview", 1);
            fail("alice finished");
        } catch (Exception e) {
            assertThat(e.getMessage(), containsString("You have unread comments."));
        }
        assertEquals("INSPECTING", summary("alice", 1).getAsJsonObject("movingOn").get("phase").getAsString());
    }

    // ---- the rules ----

    @Test
    public void anActionThePhaseForbidsIsRefusedWithTheServersReason() throws Exception {
        IEditorPart editor = open("dave", 11);
        // Meanwhile the review is cancelled elsewhere, and the open editor still offers to reject it.
        call("dave", "commandsApi.cancelReview", 11);
        answer("Confirm Reject Review", "Yes");
        UiTestUtils.DialogCatcher refused = new UiTestUtils.DialogCatcher("Action not allowed");
        press(action("Reject Review"));
        assertThat(refused.await(), containsString("Only a review in inspection or rework can be rejected"));
        assertEquals("CANCELLED", summary("dave", 11).getAsJsonObject("movingOn").get("phase").getAsString());
        // The editor says what the server holds, and why it may not be rejected or cancelled now.
        UiTestUtils.waitUntil("the cancelled review", 20000, () -> shown().contains("Phase: Cancelled")
                && action("Only a review in inspection or rework can be rejected") != null
                && action("The review is cancelled") != null);
        assertThat(shown(), not(containsString("has been rejected")));
        assertFalse(after("Title:", Text.class).getEnabled());
        assertFalse(editor.isDirty());
    }

    @Test
    public void aMandatoryCustomFieldLeftEmptyBlocksTheSave() throws Exception {
        IEditorPart editor = open("alice", 1);
        String overview = summary("alice", 1).getAsJsonObject("generalInfo").getAsJsonObject("customFieldValues")
                .get("Overview").toString();
        after("Overview:", StyledText.class).setText("");
        UiTestUtils.DialogCatcher blocked = new UiTestUtils.DialogCatcher("Can not save");
        editor.doSave(new NullProgressMonitor());
        // The save is blocked in the editor and nothing is sent to the server.
        assertThat(blocked.await(), containsString("Overview is required"));
        assertEquals(overview, summary("alice", 1).getAsJsonObject("generalInfo").getAsJsonObject("customFieldValues")
                .get("Overview").toString());
        // The unsaved change is kept, so the editor stays dirty.
        assertTrue(editor.isDirty());
    }

    // ---- helpers ----

    /** Opens the review in the Review editor as the user, as the Open Review command does. */
    private IEditorPart open(String user, int reviewId) throws Exception {
        // The editor connects as the user from the preferences. Each password is the login
        // followed by "-pass".
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, user, user + "-pass");
        PlatformUIUtils.executeCommand(page.getWorkbenchWindow(), CollaboratorUI.COMMAND_OPEN_REVIEW_ID,
                Collections.<String, Object> singletonMap(CollaboratorUI.COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID,
                        Integer.toString(reviewId)), null);
        // The command opens the editor before it returns, so the active editor is the review's.
        return page.getActiveEditor();
    }

    /** @return the result of the operation on the stand-in, called as the user through the project's JSON client */
    private static JsonElement call(String user, String op, Object... args) throws Exception {
        GlobalOptions options = new GlobalOptions();
        options.setUrl(new URL(UiTestUtils.SERVER_URL));
        options.setUser(user);
        options.setPassword(user + "-pass");
        JsonArray array = new JsonArray();
        for (Object arg : args) {
            // Gson turns each argument into JSON: numbers become JSON numbers, strings become JSON
            // strings, and JSON trees pass through.
            array.add(new Gson().toJsonTree(arg));
        }
        return new JsonClient(options, new NullClient()).call(op, array);
    }

    private static JsonObject summary(String user, int reviewId) throws Exception {
        return call(user, "reviewApi.getReviewSummary", reviewId).getAsJsonObject();
    }

    /** @return the review's participants on the server, as "name role" */
    private static String participants(int reviewId) throws Exception {
        List<String> participants = new ArrayList<String>();
        for (JsonElement p : summary("dave", reviewId).getAsJsonArray("participants")) {
            participants.add(p.getAsJsonObject().getAsJsonObject("user").get("displayName").getAsString() + " "
                    + p.getAsJsonObject().get("role").getAsString());
        }
        return participants.toString();
    }

    private static JsonObject participant(int reviewId, String name) throws Exception {
        for (JsonElement p : summary("dave", reviewId).getAsJsonArray("participants")) {
            JsonElement user = p.getAsJsonObject().get("user");
            // A participant's user may be JSON null, so such rows are skipped.
            if (!user.isJsonNull() && user.getAsJsonObject().get("displayName").getAsString().equals(name)) {
                return p.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " does not take part in review " + reviewId);
    }

    private static String checklists(int reviewId) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (JsonElement c : summary("dave", reviewId).getAsJsonArray("reviewChecklists")) {
            titles.add(c.getAsJsonObject().get("title").getAsString());
        }
        return titles.toString();
    }

    /** @return every text the workbench window shows */
    private String shown() {
        return ReviewEditorTest.shownText(shell);
    }

    /** @return the first control of the type after the label with that text, among the label's siblings */
    private <T> T after(String label, Class<T> type) {
        for (Label candidate : UiTestUtils.findAll(shell, Label.class)) {
            if (label.equals(candidate.getText())) {
                List<Control> siblings = Arrays.asList(candidate.getParent().getChildren());
                // The search starts at the label itself, so only siblings after it are considered.
                for (Control sibling : siblings.subList(siblings.indexOf(candidate), siblings.size())) {
                    if (type.isInstance(sibling)) {
                        return type.cast(sibling);
                    }
                }
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " after " + label);
    }

    /** @return the editor's tool bar item whose tool tip (the action's text) starts with the text, or null */
    private ToolItem action(String text) {
        for (ToolBar bar : UiTestUtils.findAll(shell, ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                // Only items of actions qualify, which leaves out other tool bar contributions
                // that have the same tool tip.
                if (item.getData() instanceof ActionContributionItem && item.getToolTipText() != null
                        && item.getToolTipText().startsWith(text)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** @return the Moving On section's Finish button, or null while it is not offered */
    private Button finishButton() {
        for (Button button : UiTestUtils.findAll(shell, Button.class)) {
            // A hidden button stays in the widget tree, so only a visible one counts as offered.
            if (button.getText().startsWith("Finish ") && button.isVisible()) {
                return button;
            }
        }
        return null;
    }

    private static void press(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Answers the next dialog with that title by pressing the button. */
    private static void answer(String title, String button) {
        new UiTestUtils.DialogCatcher(title, dialog -> UiTestUtils.press(dialog, button));
    }

    private static void choose(Combo combo, String item) {
        // An item that is missing gives index -1, which Combo.select ignores, and the events are
        // still sent.
        combo.select(Arrays.asList(combo.getItems()).indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
        // select fires neither event, so both listeners are notified by hand.
        combo.notifyListeners(SWT.Modify, new Event());
    }

    /** Selects the row that starts with the text and runs the item of its context menu. */
    private static void menu(Table table, String row, String command) {
        table.setSelection(item(table, row));
        Menu menu = table.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            if (item.getText().equals(command)) {
                // A disabled item fails the test instead of being pressed anyway.
                assertTrue(command + " is enabled", item.getEnabled());
                press(item);
                return;
            }
        }
        fail("No " + command + " for " + row);
    }

    /** @return the table's row that starts with the text */
    private static TableItem item(Table table, String text) {
        for (TableItem item : table.getItems()) {
            if (item.getText().startsWith(text)) {
                return item;
            }
        }
        throw new AssertionError("No row " + text + " in\n" + rows(table));
    }

    /** @return the texts of the rows' cells in those columns (else the first), a row a line; several end with a space each */
    private static String rows(Table table, int... columns) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.getItemCount(); i++) {
            // With no columns, only column 0 is read. With several, each cell is followed by a
            // space, for example rows(t, 0, 1) gives "Carol Observer 2.5 \n".
            for (int column : columns.length == 0 ? new int[] { 0 } : columns) {
                rows.append(table.getItem(i).getText(column)).append(columns.length > 1 ? " " : "");
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    /** @return the Participants section's label of the role (with the role's error, if any) */
    private CLabel roleLabel(String role) {
        for (CLabel label : UiTestUtils.findAll(shell, CLabel.class)) {
            if (label.getText().equals(role) || label.getText().startsWith(role + " - ")) {
                return label;
            }
        }
        throw new AssertionError("No role " + role);
    }

    /** @return the table of the role's participants: the roles' tables follow their labels in the same order */
    private Table roleTable(String role) {
        CLabel label = roleLabel(role);
        List<Control> children = Arrays.asList(label.getParent().getChildren());
        // Each role's table sits as many children after its label as there are role labels. For
        // example, with 3 labels, the label at index 1 has its table at index 4.
        int roles = (int) children.stream().filter(c -> c instanceof CLabel).count();
        return UiTestUtils.find((Composite) children.get(children.indexOf(label) + roles), Table.class);
    }

    /** Adds the user in the role as the Participants section offers: filter by name, then the role's Add button. */
    private void addParticipant(String name, String button) {
        after("Filter:", Text.class).setText(name);
        UiTestUtils.press(shell, button);
    }

    /** @return the table whose first column has that title */
    private Table table(String firstColumn) {
        for (Table table : UiTestUtils.findAll(shell, Table.class)) {
            if (table.getColumnCount() > 0 && table.getColumn(0).getText().equals(firstColumn)) {
                return table;
            }
        }
        throw new AssertionError("No table " + firstColumn);
    }

    private CTabItem tab(String title) {
        for (CTabFolder folder : UiTestUtils.findAll(shell, CTabFolder.class)) {
            for (CTabItem item : folder.getItems()) {
                if (item.getText().equals(title)) {
                    return item;
                }
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** Clicks the tab's close button. */
    private static void close(CTabItem tab) throws Exception {
        tab.getParent().setSelection(tab);
        // The close button's area is private to CTabItem, so it is read reflectively to click its
        // centre.
        Field closeRect = CTabItem.class.getDeclaredField("closeRect");
        closeRect.setAccessible(true);
        // The area stays empty until the folder has laid out the selected tab.
        UiTestUtils.waitUntil("the close button", 5000, () -> {
            try {
                return !((Rectangle) closeRect.get(tab)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        Rectangle button = (Rectangle) closeRect.get(tab);
        // Mouse down then mouse up with button 1, at the area's centre, make a left click.
        for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
            Event event = new Event();
            event.button = 1;
            event.x = button.x + button.width / 2;
            event.y = button.y + button.height / 2;
            tab.getParent().notifyListeners(type, event);
        }
    }
}
