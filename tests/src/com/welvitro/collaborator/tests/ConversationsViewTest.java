/*
 * Tests the Conversations view against the overall conversation of review 1, and of review 2 for a
 * user outside it. Each test logs in through the server preferences, opens the Review editor
 * through its command, shows the view, then acts on SWT widgets by setting text or sending events.
 * It then polls until the view and the editor's defect log change and checks the server's JSON
 * through UiTestUtils.client. Some items are created directly on the server first, so the view has
 * to pick up changes made outside it. Texts carry a nanoTime suffix so that lookups by text find
 * only this run's items in data that repeated runs share.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvitro.collaborator.tests.UiTestUtils.DialogCatcher;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.review.ConversationWidget;
import com.welvitro.collaborator.ui.review.DefectWidget;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.collaborator.ui.views.ConversationsView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * J5: the Conversations view shows the conversation of the review in the active Review editor;
 * each of its actions changes the stand-in's review, and the view and the editor show the change.
 * The tests change only comments and defects they add themselves to review 1's own conversation.
 */
public class ConversationsViewTest {
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    /**
     * Set by open(); null when no test opened the view or when a test already hid it, so close()
     * never hides it twice.
     */
    private ConversationsView view;

    @After
    public void close() {
        // Editors first: the view's page of a closed editor goes without asking to save.
        page.closeAllEditors(false);
        // Server preferences are left as the last test set them; every test that needs a login
        // sets one through open().
        if (view != null) {
            page.hideView(view);
        }
    }

    /** Opens the review in the Review editor as the user, then the view. @return the review's conversation there */
    private ConversationWidget open(String user, int reviewId) throws Exception {
        // Each login used here has the password of its user name followed by "-pass".
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, user, user + "-pass");
        PlatformUIUtils.executeCommand(page.getWorkbenchWindow(), CollaboratorUI.COMMAND_OPEN_REVIEW_ID,
                Collections.<String, Object> singletonMap(CollaboratorUI.COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID,
                        Integer.toString(reviewId)), null);
        // showView brings up the view and returns it, so the field always holds the view shown for
        // this review.
        view = (ConversationsView) page.showView(ConversationsView.ID);
        // The page holds a ConversationWidget only once the view has followed the newly active
        // Review editor.
        UiTestUtils.waitUntil("the review's conversation", 20000, () -> conversation() != null);
        return conversation();
    }

    /** Saves the view's edits as Ctrl+S in the view does. */
    private void save() throws Exception {
        // Activating the view first makes the save command apply to the view's edits rather than
        // the editor's; executeCommand must report that it ran.
        page.activate(view);
        assertTrue("saved", PlatformUIUtils.executeCommand(view.getSite(), "org.eclipse.ui.file.save",
                Collections.<String, Object> emptyMap(), null));
    }

    /**
     * Returns null while the current page's control is no Composite or holds no
     * ConversationWidget, so callers can poll on it.
     */
    private ConversationWidget conversation() {
        Control control = view.getCurrentPage().getControl();
        return control instanceof Composite ? UiTestUtils.find((Composite) control, ConversationWidget.class) : null;
    }

    private void waitUntilShown(String what, String text) {
        // ReviewEditorTest.shownText collects the text the widget shows; the wait ends once that
        // contains the given text.
        UiTestUtils.waitUntil(what, 20000, () -> ReviewEditorTest.shownText(conversation()).contains(text));
    }

    /** @return review 1's own conversation as the stand-in reports it to the user */
    private static JsonObject conversationOnServer(String user) {
        // Failures become an AssertionError so the wait lambdas can call this without declaring
        // checked exceptions.
        try {
            return UiTestUtils.client(user).call("reviewApi.getReviewSummary", UiTestUtils.args(1)).getAsJsonObject()
                    .getAsJsonObject("overallConversation");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** @return the comment or defect ("comments", "defects") of review 1's conversation with that text, or null */
    private static JsonObject onServer(String user, String kind, String text) {
        // Texts must match exactly and the first match is returned; null when none matches, which
        // the deletion test relies on.
        for (JsonElement e : conversationOnServer(user).getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("text").getAsString().equals(text)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String unique(String text) {
        // Example: "Submitted" becomes "Submitted 81234567890123", a value no earlier run
        // produced.
        return text + " " + System.nanoTime();
    }

    /** Adds a comment to review 1's conversation as alice, elsewhere. */
    private static void commentElsewhere(String text) throws Exception {
        // The comment goes in through the server API, so the view shows it only after it picks up
        // the change.
        UiTestUtils.client("alice").call("commandsApi.createComment", UiTestUtils.args(1, new JsonObject(), text));
    }

    /** Adds a defect to review 1's conversation as alice, elsewhere. @return its id */
    private static int defectElsewhere(String text) throws Exception {
        // Severity Minor and Type Logic are the starting values; the edit test changes only
        // Severity and expects Type to stay Logic.
        UiTestUtils.client("alice").call("commandsApi.createDefect", UiTestUtils.args(1, new JsonObject(), text,
                Map.of("Severity", List.of("Minor"), "Type", List.of("Logic"))));
        // The id is found afterwards by the defect's unique text, since the create call's result
        // is not read.
        return onServer("alice", "defects", text).get("id").getAsInt();
    }

    /** @return the view's widget of the defect with that text */
    private DefectWidget defect(String text) {
        for (DefectWidget defect : UiTestUtils.findAll(conversation(), DefectWidget.class)) {
            if (text.equals(defect.getText())) {
                return defect;
            }
        }
        return null;
    }

    /** @return the view's text of the comment with that text */
    private StyledText comment(String text) {
        for (StyledText comment : UiTestUtils.findAll(conversation(), StyledText.class)) {
            // Only texts with a context menu count as comments, so another text box holding the
            // same words is not returned.
            if (text.equals(comment.getText()) && comment.getMenu() != null) {
                return comment;
            }
        }
        return null;
    }

    /** @return the text box next to the button (the new comment's, the new defect's) */
    private StyledText textOf(Button button) {
        // Relies on the layout: the button's grandparent is the area that holds the new item's
        // text box, and the first StyledText in it is taken.
        return UiTestUtils.find(button.getParent().getParent(), StyledText.class);
    }

    /**
     * Links show their label as "<a>label</a>". The enabled check comes first because
     * notifyListeners delivers the event even to a disabled link.
     */
    private static void click(Composite defect, String label) {
        for (Link link : UiTestUtils.findAll(defect, Link.class)) {
            if (link.getText().equals("<a>" + label + "</a>")) {
                assertTrue(label + " enabled", link.isEnabled());
                link.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("No link " + label);
    }

    private static boolean highlighted(StyledText comment) {
        // Unread comments are painted with the system yellow background; any other background
        // counts as read.
        return comment.getBackground().equals(comment.getDisplay().getSystemColor(SWT.COLOR_YELLOW));
    }

    /** @return the editor's defect log row of the defect, or null */
    private TableItem defectLogRow(int defectId) {
        // Only tables with more than five columns count, so getText(5) exists; column 1 holds the
        // defect's label, for example "D42" for id 42, column 3 its severity and column 5 its
        // text.
        for (Table table : UiTestUtils.findAll(page.getWorkbenchWindow().getShell(), Table.class)) {
            for (TableItem row : table.getItems()) {
                if (table.getColumnCount() > 5 && row.getText(1).equals("D" + defectId)) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void addsACommentBySubmitAndByCtrlEnter() throws Exception {
        ConversationWidget conversation = open("alice", 1);
        Button submit = UiTestUtils.button(conversation, "Submit");
        String submitted = unique("Submitted");
        textOf(submit).setText(submitted);
        UiTestUtils.press(conversation, "Submit");
        waitUntilShown("the submitted comment", submitted);

        String typed = unique("Typed");
        textOf(submit).setText(typed);
        Event ctrlEnter = new Event();
        // A Traverse event with TRAVERSE_RETURN and the CTRL mask is what the text box receives
        // for Ctrl+Enter; it must submit the comment as the button does.
        ctrlEnter.detail = SWT.TRAVERSE_RETURN;
        ctrlEnter.stateMask = SWT.CTRL;
        textOf(submit).notifyListeners(SWT.Traverse, ctrlEnter);
        waitUntilShown("the typed comment", typed);

        JsonObject creator = onServer("alice", "comments", submitted).getAsJsonObject("creator");
        assertEquals("Alice Author", creator.get("displayName").getAsString());
        assertEquals("SENT", onServer("alice", "comments", typed).get("publishState").getAsString());
        // The submitted box is emptied, ready for the next comment.
        assertEquals("", textOf(submit).getText());
    }

    @Test
    public void markReadMarksTheConversationRead() throws Exception {
        String text = unique("To be read");
        // The comment is written through the server first, so it starts out unread for the user
        // who opens the view.
        commentElsewhere(text);
        ConversationWidget conversation = open("bob", 1);
        assertTrue("unread", highlighted(comment(text)));
        UiTestUtils.press(conversation, "Mark Read");
        // The highlight goes once the mark-read action reaches the server and the view refreshes;
        // the button is then disabled and the server reports the conversation read.
        UiTestUtils.waitUntil("the comment read", 20000, () -> !highlighted(comment(text)));
        assertFalse(UiTestUtils.button(conversation, "Mark Read").isEnabled());
        assertTrue(conversationOnServer("bob").get("read").getAsBoolean());
    }

    @Test
    public void readMarksAreEachUsersOwn() throws Exception {
        String text = unique("Read by bob only");
        commentElsewhere(text);
        // One user marks the conversation read on the server; another user must still see the
        // comment unread, both in the server's reply and in the view.
        UiTestUtils.client("bob").call("commandsApi.markConversationRead", UiTestUtils.args(1, new JsonObject()));
        assertTrue(onServer("bob", "comments", text).get("read").getAsBoolean());
        assertFalse(onServer("carol", "comments", text).get("read").getAsBoolean());
        ConversationWidget conversation = open("carol", 1);
        assertTrue("unread for carol", highlighted(comment(text)));
        assertTrue(UiTestUtils.button(conversation, "Mark Read").isEnabled());
    }

    @Test
    public void acceptsTheConversation() throws Exception {
        ConversationWidget conversation = open("carol", 1);
        DialogCatcher refusal = new DialogCatcher("Action not allowed");
        UiTestUtils.press(conversation, "Accept");
        UiTestUtils.waitUntil("the acceptance", 20000,
                () -> conversationOnServer("carol").get("userThreadState").getAsString().equals("ACCEPTED"));
        // stop() returning false means the "Action not allowed" dialog never appeared during the
        // acceptance.
        assertFalse("refused", refusal.stop());
    }

    @Test
    public void redactsOwnComment() throws Exception {
        String text = unique("To be redacted");
        commentElsewhere(text);
        // The comment was created through the server by the same user who opens the view, so the
        // first menu item, Redact, is enabled.
        int id = onServer("alice", "comments", text).get("id").getAsInt();
        open("alice", 1);
        MenuItem redact = comment(text).getMenu().getItem(0);
        assertEquals("&Redact", redact.getText());
        redact.notifyListeners(SWT.Selection, new Event());
        // A redacted comment is drawn struck out; the style at offset 0 is null until the view
        // shows the change.
        UiTestUtils.waitUntil("the comment struck out", 20000, () -> {
            StyleRange style = comment(text).getStyleRangeAtOffset(0);
            return style != null && style.strikeout;
        });
        assertThat(comment(text).getMenu().getItem(0).getText(), containsString("already redacted"));
        String publishState = null;
        // The loop looks the comment up by id, because a lookup by text could match a comment with
        // the same words.
        for (JsonElement comment : conversationOnServer("alice").getAsJsonArray("comments")) {
            if (comment.getAsJsonObject().get("id").getAsInt() == id) {
                publishState = comment.getAsJsonObject().get("publishState").getAsString();
            }
        }
        assertEquals("REDACTED", publishState);
    }

    @Test
    public void createsADefectWithItsCustomFields() throws Exception {
        ConversationWidget conversation = open("alice", 1);
        Button defectChoice = UiTestUtils.button(conversation, "Defect");
        // setSelection changes a radio button without deselecting its sibling or sending an event,
        // so the Comment choice is cleared by hand and Selection sent to switch the form to a
        // defect.
        defectChoice.setSelection(true);
        UiTestUtils.button(conversation, "Comment").setSelection(false);
        defectChoice.notifyListeners(SWT.Selection, new Event());
        Button create = UiTestUtils.button(conversation, "Create");
        String text = unique("Created here");
        textOf(create).setText(text);
        // The custom field combos are taken in layout order: the first is Severity and the second
        // Type.
        List<Combo> fields = UiTestUtils.findAll(create.getParent().getParent(), Combo.class);
        choose(fields.get(0), "Major");
        choose(fields.get(1), "Build");
        assertTrue("Create enabled", create.isEnabled());
        UiTestUtils.press(conversation, "Create");
        UiTestUtils.waitUntil("the new defect", 20000, () -> defect(text) != null);

        JsonObject created = onServer("alice", "defects", text);
        assertEquals("OPEN", created.get("state").getAsString());
        assertEquals(JsonParser.parseString("{'Severity': ['Major'], 'Type': ['Build']}"),
                created.get("customFieldValues"));
        int id = created.get("id").getAsInt();
        // The defect's label is "D" followed by its server id, and the editor's defect log must
        // show the same defect with severity and text.
        assertEquals("D" + id, UiTestUtils.find(defect(text), CLabel.class).getText());
        UiTestUtils.waitUntil("the defect in the editor's defect log", 20000, () -> defectLogRow(id) != null);
        assertEquals("Major", defectLogRow(id).getText(3));
        assertEquals(text, defectLogRow(id).getText(5));
    }

    private static void choose(Combo combo, String item) {
        // Combo.select sends no event, so Selection is sent by hand; an item missing from the list
        // gives index -1, which select ignores.
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void savesADefectEditedInTheView() throws Exception {
        String text = unique("To be edited");
        int id = defectElsewhere(text);
        open("alice", 1);
        // After the edit the widget is found again by its new text, since defect() matches on what
        // the widget shows.
        UiTestUtils.find(defect(text), StyledText.class).setText(text + ", edited");
        choose(UiTestUtils.find(defect(text + ", edited"), Combo.class), "Major");
        assertTrue("dirty", view.isDirty());
        save();
        // The save is done once the editor's defect log shows the edited text; the view is then no
        // longer dirty.
        UiTestUtils.waitUntil("the edit in the editor's defect log", 20000,
                () -> defectLogRow(id) != null && defectLogRow(id).getText(5).equals(text + ", edited"));
        assertFalse("dirty", view.isDirty());
        JsonObject edited = onServer("alice", "defects", text + ", edited");
        assertEquals(id, edited.get("id").getAsInt());
        // Only Severity was changed; Type keeps the Logic value defectElsewhere gave it.
        assertEquals(JsonParser.parseString("{'Severity': ['Major'], 'Type': ['Logic']}"),
                edited.get("customFieldValues"));
        assertEquals("Major", defectLogRow(id).getText(3));
    }

    @Test
    public void aBlankDefectTextBlocksTheSave() throws Exception {
        String text = unique("Not to be blanked");
        defectElsewhere(text);
        open("alice", 1);
        // A text of one space counts as blank: saving is refused with an error dialog, the view
        // stays dirty and the server's defect is unchanged.
        UiTestUtils.find(defect(text), StyledText.class).setText(" ");
        DialogCatcher error = new DialogCatcher("Can not save");
        save();
        assertThat(error.await(), containsString("Defect text can not be blank"));
        assertTrue("still dirty", view.isDirty());
        assertEquals("OPEN", onServer("alice", "defects", text).get("state").getAsString());
    }

    @Test
    public void marksADefectFixedAndOpenAgain() throws Exception {
        String text = unique("To be fixed");
        int id = defectElsewhere(text);
        open("alice", 1);
        click(defect(text), "Mark Fixed");
        // The defect's links swap between Mark Fixed and Mark Open with its state, and the defect
        // log's image column follows.
        UiTestUtils.waitUntil("the fixed defect", 20000, () -> links(text).contains("Mark Open"));
        assertEquals("FIXED", onServer("alice", "defects", text).get("state").getAsString());
        assertEquals(CollaboratorUI.getImage("IMG_DEFECT_FIXED"), defectLogRow(id).getImage(0));

        click(defect(text), "Mark Open");
        UiTestUtils.waitUntil("the open defect", 20000, () -> links(text).contains("Mark Fixed"));
        assertEquals("OPEN", onServer("alice", "defects", text).get("state").getAsString());
        assertEquals(CollaboratorUI.getImage("IMG_DEFECT_OPEN"), defectLogRow(id).getImage(0));
    }

    @Test
    public void tracksADefectExternallyAndNot() throws Exception {
        String text = unique("To be tracked");
        defectElsewhere(text);
        open("alice", 1);
        // The catcher fills in the external name and presses the dialog's button itself, because
        // the dialog blocks until answered.
        DialogCatcher dialog = new DialogCatcher("Externalize Defect", shell -> {
            UiTestUtils.find(shell, Text.class).setText("BUG-77");
            UiTestUtils.press(shell, "Track Externally");
        });
        click(defect(text), "Track Externally");
        dialog.await();
        UiTestUtils.waitUntil("the external defect", 20000, () -> links(text).contains("Not External"));
        JsonObject external = onServer("alice", "defects", text);
        assertEquals("EXTERNAL", external.get("state").getAsString());
        assertEquals("BUG-77", external.get("externalName").getAsString());

        click(defect(text), "Not External");
        UiTestUtils.waitUntil("the open defect", 20000, () -> links(text).contains("Track Externally"));
        assertEquals("OPEN", onServer("alice", "defects", text).get("state").getAsString());
        // Untracking clears the external name: the server then sends it as JSON null.
        assertTrue(onServer("alice", "defects", text).get("externalName").isJsonNull());
    }

    @Test
    public void deletesADefect() throws Exception {
        String text = unique("To be deleted");
        int id = defectElsewhere(text);
        open("alice", 1);
        // Waiting for the defect in the log first means the later check for its absence proves a
        // deletion, not a log still loading.
        UiTestUtils.waitUntil("the defect in the editor's defect log", 20000, () -> defectLogRow(id) != null);
        click(defect(text), "Delete");
        UiTestUtils.waitUntil("the defect gone", 20000, () -> defect(text) == null && defectLogRow(id) == null);
        assertNull(onServer("alice", "defects", text));
    }

    @Test
    public void aDefectEditedAfterTheViewIsClosedReachesTheEditorWithoutAnError() throws Exception {
        String text = unique("Edited after the view closed");
        int id = defectElsewhere(text);
        open("alice", 1);
        // The view is hidden by the test itself; nulling the field keeps close() from hiding it
        // again.
        page.hideView(view);
        view = null;
        StringBuffer logged = new StringBuffer();
        // Every status logged while the listener is installed is collected; the finally block
        // removes the listener even if the wait fails.
        ILogListener log = (status, plugin) -> logged.append(status.getMessage()).append('\n');
        Platform.addLogListener(log);
        try {
            // The edit is made through the server while no Conversations view is open; the
            // editor's defect log must still show it, and nothing may be logged as an unhandled
            // event loop exception.
            UiTestUtils.client("alice").call("commandsApi.editDefect", UiTestUtils.args(1, id, Map.of("text", text + ", edited")));
            UiTestUtils.waitUntil("the edit in the editor's defect log", 20000,
                    () -> defectLogRow(id) != null && defectLogRow(id).getText(5).equals(text + ", edited"));
        } finally {
            Platform.removeLogListener(log);
        }
        assertThat(logged.toString(), not(containsString("Unhandled event loop exception")));
    }

    /** @return the texts of the links of the view's defect with that text */
    private String links(String defectText) {
        return ReviewEditorTest.shownText(defect(defectText));
    }

    @Test
    public void aReasonShowsWhyRedactingAnotherUsersCommentIsNotAllowed() throws Exception {
        open("alice", 1);
        // Bob's comment in the stand-in's data
        MenuItem redact = comment("Started. The README should say how long sessions stay cached.").getMenu()
                .getItem(0);
        assertFalse(redact.isEnabled());
        assertEquals("&Redact (Only the creator of a comment may redact it)", redact.getText());
    }

    @Test
    public void theServersRefusalShowsItsReason() throws Exception {
        String text = unique("Redacted elsewhere first");
        commentElsewhere(text);
        int id = onServer("alice", "comments", text).get("id").getAsInt();
        open("alice", 1);
        MenuItem redact = comment(text).getMenu().getItem(0);
        // Redacted elsewhere before the view refreshes: the server refuses the second redaction.
        UiTestUtils.client("alice").call("commandsApi.redactComment", UiTestUtils.args(1, id));
        DialogCatcher refusal = new DialogCatcher("Action not allowed");
        redact.notifyListeners(SWT.Selection, new Event());
        assertThat(refusal.await(), containsString("The comment is already redacted"));
    }

    @Test
    public void aUserWhoMayNotCommentIsToldWhy() throws Exception {
        // Carol takes no part in review 2.
        ConversationWidget conversation = open("carol", 2);
        Button submit = UiTestUtils.button(conversation, "Submit");
        textOf(submit).setText("Carol was here");
        assertFalse("Submit enabled", submit.isEnabled());
        assertFalse("Accept enabled", UiTestUtils.button(conversation, "Accept").isEnabled());
        assertEquals("You are not a participant of this review", hoverText(submit.getParent()));
    }

    /** Rests the mouse on the control. @return the text of the tool tip that shows */
    private static String hoverText(Control control) {
        // The hover point (1, 1) lies inside the control. The tip is the first visible tool-style
        // shell that holds a CLabel, and null means no tip showed.
        Event hover = new Event();
        hover.x = 1;
        hover.y = 1;
        control.notifyListeners(SWT.MouseHover, hover);
        try {
            for (Shell shell : control.getDisplay().getShells()) {
                if (shell.isVisible() && (shell.getStyle() & SWT.TOOL) != 0
                        && UiTestUtils.find(shell, CLabel.class) != null) {
                    return UiTestUtils.find(shell, CLabel.class).getText();
                }
            }
            return null;
        } finally {
            // MouseExit is sent in finally so the tip is dismissed even when no tip was found.
            control.notifyListeners(SWT.MouseExit, new Event());
        }
    }
}
