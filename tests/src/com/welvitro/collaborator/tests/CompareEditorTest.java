/*
 * Tests the compare editor opened for a review file by driving the workbench through commands or
 * simulated SWT events, then polling until the UI, which loads in the background, reaches the
 * expected state. The helpers read the compare viewer's private fields ("fLeft", "fRight",
 * "fMerger") and SourceViewer's getVerticalRuler by reflection, so they break if those internal
 * names change. What the server holds is checked through UiTestUtils.client calls, and the content
 * cache through Collaborator.getContentManager(). Tests switch the logged-in user or password, so
 * closeEditors restores the default login after each one.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.collaborator.ClientContentManager;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.NotAllowedToAccessVersionContentException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.collaborator.ui.review.compare.BaseCompareViewer;
import com.welvitro.collaborator.ui.review.compare.CompareReference;
import com.welvitro.collaborator.ui.review.compare.ConversationAnnotation;
import com.welvitro.collaborator.ui.review.materials.ReviewSummaryFile;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.collaborator.ui.views.ConversationsView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.MergeSourceViewer;
import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.After;
import org.junit.Test;

/**
 * J6: the OpenReviewFile command opens a compare editor on a review file's versions, with the
 * conversations on their lines; the versions' content comes through the content cache.
 */
public class CompareEditorTest {
    /**
     * The file name is used twice: to find the file's item in the materials tree and to check the
     * compare editor's title.
     */
    private static final String LOGIN_CONTROLLER = "LoginController.java";
    /**
     * Resolved when JUnit builds each test instance, so a workbench window must already be active
     * at that point or this chain of calls throws.
     */
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

    /**
     * Runs after each test; false closes dirty editors without a save prompt, and resetting the
     * login undoes the other user or wrong password some tests set.
     */
    @After
    public void closeEditors() throws Exception {
        page.closeAllEditors(false);
        // findView gives null when the view was never opened, so hideView is only called for a
        // view that is there.
        if (page.findView(ConversationsView.ID) != null) {
            page.hideView(page.findView(ConversationsView.ID));
        }
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
    }

    /** Opens the file version as a link to it in a conversation does. */
    private void openFile(int reviewId, int versionId) throws Exception {
        // No command parameters are passed; the single CompareReference carries the review and
        // version the command opens.
        PlatformUIUtils.executeCommand(page.getWorkbenchWindow(), CollaboratorUI.COMMAND_OPEN_REVIEW_FILE_ID, null,
                Collections.singletonList(new CompareReference(reviewId, versionId)));
    }

    /** @return the text viewer of the active compare editor, once its content is up */
    private TextMergeViewer awaitViewer() {
        // The content counts as loaded only once the left document has text; document() gives an
        // empty Document while the viewer has none, so early polls return false instead of
        // throwing.
        UiTestUtils.waitUntil("the compare editor's content", 20000, () -> viewer() instanceof TextMergeViewer
                && !document(side((TextMergeViewer) viewer(), "fLeft")).get().isEmpty());
        return (TextMergeViewer) viewer();
    }

    /**
     * Follows the active editor, then its input adapted to IConversationContext, then the
     * BaseCompareViewer's viewer; any missing step yields null, which keeps awaitViewer polling.
     */
    private Object viewer() {
        IEditorPart editor = page.getActiveEditor();
        Object context = editor == null ? null : editor.getEditorInput().getAdapter(IConversationContext.class);
        return context instanceof BaseCompareViewer ? ((BaseCompareViewer<?>) context).getViewer() : null;
    }

    /**
     * getDeclaredField looks only at the given class, not its superclasses, so callers name
     * TextMergeViewer.class where the field is declared. Reflection failures become an
     * AssertionError, which fails the test and lets lambdas call this without checked exceptions.
     */
    private static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** @param name "fLeft" or "fRight" */
    private static SourceViewer side(TextMergeViewer viewer, String name) {
        // The field holds a MergeSourceViewer wrapper; the JFace SourceViewer inside it owns the
        // document and the text widget.
        return ((MergeSourceViewer) field(viewer, TextMergeViewer.class, name)).getSourceViewer();
    }

    private static IDocument document(SourceViewer viewer) {
        return viewer.getDocument() == null ? new Document() : viewer.getDocument();
    }

    /** @return the text of each difference on the side ('L' or 'R') */
    private static List<String> differences(TextMergeViewer viewer, char side) throws BadLocationException {
        // Each change's Position on the requested side is cut out of that side's document; a
        // change at offset 120 with length 37 on the left adds the 37 characters from 120 of the
        // left text.
        DocumentMerger merger = (DocumentMerger) field(viewer, TextMergeViewer.class, "fMerger");
        IDocument document = document(side(viewer, side == 'L' ? "fLeft" : "fRight"));
        List<String> texts = new ArrayList<String>();
        for (Iterator<DocumentMerger.Diff> diffs = merger.changesIterator(); diffs.hasNext();) {
            // DocumentMerger.Diff takes the same 'L' or 'R' character to choose which side's
            // position to return.
            Position position = diffs.next().getPosition(side);
            texts.add(document.get(position.getOffset(), position.getLength()));
        }
        return texts;
    }

    @Test
    public void doubleClickingAFileShowsBothVersionsAndTheirDifferences() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        // Opens review 1 in the Review editor; its materials tree holds the file this test then
        // double-clicks.
        PlatformUIUtils.executeCommand(page.getWorkbenchWindow(), CollaboratorUI.COMMAND_OPEN_REVIEW_ID,
                Collections.<String, Object> singletonMap(CollaboratorUI.COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID, "1"), null);
        Composite window = page.getWorkbenchWindow().getShell();
        // The materials arrive after the editor opens, so the tree is searched again on each poll.
        UiTestUtils.waitUntil("the review's materials", 20000, () -> fileItem(window) != null);
        TreeItem item = fileItem(window);
        // Selecting the item and then sending DefaultSelection is what SWT sends on a
        // double-click, which opens the compare editor.
        item.getParent().setSelection(item);
        item.getParent().notifyListeners(SWT.DefaultSelection, new Event());

        TextMergeViewer viewer = awaitViewer();
        assertThat(page.getActiveEditor().getTitle(), containsString(LOGIN_CONTROLLER));
        assertThat(document(side(viewer, "fLeft")).get(), containsString("private final SessionCache sessions;"));
        assertThat(document(side(viewer, "fRight")).get(), containsString("// One database round trip per request."));
        // The differences are computed after the documents are filled, so they need their own
        // wait.
        UiTestUtils.waitUntil("the differences", 20000, () -> ((DocumentMerger) field(viewer, TextMergeViewer.class, "fMerger")).changesCount() > 0);
        // Joining each side's difference texts with "|" lets one containsString check search all
        // of that side's changes.
        String left = String.join("|", differences(viewer, 'L'));
        String right = String.join("|", differences(viewer, 'R'));
        assertThat(left, containsString("private final SessionCache sessions;"));
        assertThat(left, containsString("sessions.put(session.getId(), account);"));
        assertThat(right, containsString("// One database round trip per request."));
        // The package line is the same in both versions, so it must not be inside any left-side
        // change.
        assertFalse("unchanged lines are no difference", left.contains("package com.example.web;"));
    }

    /** @return the tree item of LoginController.java in the Review editor's materials, or null */
    private static TreeItem fileItem(Composite root) {
        // Every Tree under the window is searched, in the order findAll gives, and the first match
        // wins.
        for (Tree tree : UiTestUtils.findAll(root, Tree.class)) {
            TreeItem found = fileItem(tree.getItems());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first: an item whose data is a ReviewSummaryFile with a path ending in the file name
     * matches; every other item is expanded before its children are searched, so the branches
     * passed through stay open.
     */
    private static TreeItem fileItem(TreeItem[] items) {
        for (TreeItem item : items) {
            if (item.getData() instanceof ReviewSummaryFile
                    && ((ReviewSummaryFile) item.getData()).getFile().getPath().endsWith(LOGIN_CONTROLLER)) {
                return item;
            }
            item.setExpanded(true);
            TreeItem found = fileItem(item.getItems());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aCommentOnALineShowsAsAnnotationThere() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        page.showView(ConversationsView.ID);
        openFile(1, 101);
        TextMergeViewer viewer = awaitViewer();
        // The line number is one-based, while IDocument.getLineOffset counts from zero, hence line
        // - 1 below.
        int line = 31; // sessions.put(session.getId(), account);
        // The time suffix makes the comment unique, so the server check finds this run's
        // conversation and not one left by an earlier run.
        String text = "Put it after the login succeeded " + System.currentTimeMillis();

        // The view follows the editor; clicking the line makes it the place of a new conversation.
        Composite window = page.getWorkbenchWindow().getShell();
        // An empty place matches any "New Conversation" section, so this waits only until the view
        // shows the file at all.
        UiTestUtils.waitUntil("the Conversations view on the file", 20000, () -> newConversation(window, "") != null);
        SourceViewer left = side(viewer, "fLeft");
        left.getTextWidget().setCaretOffset(left.getDocument().getLineOffset(line - 1));
        left.getTextWidget().notifyListeners(SWT.MouseUp, new Event());
        Section section = newConversation(window, " on Line " + line);
        UiTestUtils.find(section, StyledText.class).setText(text);
        UiTestUtils.press(section, "Submit");

        // The model is looked up once; the lambda below reads its annotations again on every poll.
        IAnnotationModel annotations = annotationModel(left);
        int offset = left.getDocument().getLineOffset(line - 1);
        UiTestUtils.waitUntil("the conversation's annotation", 30000, () -> hasAnnotation(annotations, offset, line));

        // The server's own record is checked too: the first conversation whose serialized comments
        // hold the text must be a LINE locator on version 101 at the same line.
        JsonArray conversations = UiTestUtils.client("alice").call("reviewApi.getReviewFile", UiTestUtils.args(1, 101)).getAsJsonObject()
                .getAsJsonArray("conversations");
        for (JsonElement conversation : conversations) {
            JsonObject c = conversation.getAsJsonObject();
            if (c.get("comments").toString().contains(text)) {
                assertEquals(101, c.get("versionId").getAsInt());
                assertEquals("LINE", c.getAsJsonObject("locator").get("type").getAsString());
                assertEquals(line, c.getAsJsonObject("locator").get("lineNumber").getAsInt());
                return;
            }
        }
        // Reached only when no conversation holds the text; the message lists all of them to show
        // what the server has.
        fail("The server holds no conversation with the comment: " + conversations);
    }

    /** @return the Conversations view's section for a new conversation on the place (any for ""), or null */
    private static Section newConversation(Composite root, String place) {
        for (Section section : UiTestUtils.findAll(root, Section.class)) {
            if (section.getText().startsWith("New Conversation" + place)) {
                return section;
            }
        }
        return null;
    }

    /** @return the model of the conversations' ruler column of the text viewer */
    private static IAnnotationModel annotationModel(SourceViewer viewer) throws Exception {
        // The method is looked up on SourceViewer itself and forced accessible; its result is cast
        // to CompositeRuler, and the first AnnotationRulerColumn among the decorators supplies the
        // model.
        Method getRuler = SourceViewer.class.getDeclaredMethod("getVerticalRuler");
        getRuler.setAccessible(true);
        for (Iterator<IVerticalRulerColumn> columns = ((CompositeRuler) getRuler.invoke(viewer)).getDecoratorIterator(); columns.hasNext();) {
            IVerticalRulerColumn column = columns.next();
            if (column instanceof AnnotationRulerColumn) {
                return ((AnnotationRulerColumn) column).getModel();
            }
        }
        throw new AssertionError("No annotation column");
    }

    /**
     * An annotation counts only if it is a ConversationAnnotation whose position starts at the
     * line's offset and whose locator equals a LineLocator for that line number; one without the
     * other is not enough.
     */
    private static boolean hasAnnotation(IAnnotationModel model, int offset, int line) {
        for (Iterator<?> annotations = model.getAnnotationIterator(); annotations.hasNext();) {
            Object annotation = annotations.next();
            if (annotation instanceof ConversationAnnotation && model.getPosition((ConversationAnnotation) annotation).getOffset() == offset
                    && ((ConversationAnnotation) annotation).getLocator().equals(new LineLocator(line))) {
                return true;
            }
        }
        return false;
    }

    /** carol is no participant of Review #3, which only its participants may see. */
    @Test
    public void contentTheServerRefusesIsReportedWithItsReason() throws Exception {
        // The content hash is read while still logged in as a participant, from the second entry
        // of the file's versions, before switching to the user the server refuses.
        String md5 = UiTestUtils.client("alice").call("reviewApi.getReviewFile", UiTestUtils.args(3, 301)).getAsJsonObject().getAsJsonArray("versions")
                .get(1).getAsJsonObject().get("contentMd5").getAsString();
        // Clearing the cache forces the next request to reach the server, so the refusal cannot be
        // hidden by content cached earlier.
        Collaborator.getContentManager().clearCache(new NullProgressMonitor());
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "carol", "carol-pass");
        try {
            Collaborator.getContentManager().getContent(3, 301, md5, new NullProgressMonitor());
            fail("The server refuses carol the content");
        } catch (NotAllowedToAccessVersionContentException e) {
            assertThat(e.getMessage(), containsString("You are not a participant of Review #3"));
        }

        // Opening the file, the user reads the reason and the editor closes.
        UiTestUtils.DialogCatcher error = new UiTestUtils.DialogCatcher("Collaborator Error");
        openFile(3, 301);
        assertThat(error.await(), containsString("You are not a participant of Review #3"));
        UiTestUtils.waitUntil("the editor to close", 20000, () -> page.getActiveEditor() == null);
    }

    @Test
    public void contentIsFetchedOnceAndServedFromTheCacheUntilCleared() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        // The cache is cleared first, so exactly one cached object afterwards means opening the
        // file stored one content.
        ClientContentManager contents = Collaborator.getContentManager();
        contents.clearCache(new NullProgressMonitor());
        openFile(1, 102);
        TextMergeViewer viewer = awaitViewer();
        // The version's content hash is the cache key used for each check below.
        IVersion version = page.getActiveEditor().getEditorInput().getAdapter(IVersion.class);
        String shown = document(side(viewer, "fLeft")).get();
        assertTrue(contents.isCached(version.getContentMd5()));
        assertEquals(1, contents.getCacheSummaryEstimate().getNumObjects());
        assertTrue(contents.getCacheSummaryEstimate().getTotalSize() > 0);

        // Served again without the server, which refuses the wrong password.
        page.closeAllEditors(false);
        // With a wrong password any server request fails, so a successful read must come from the
        // cache.
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "wrong");
        // try-with-resources closes the cached content's stream; the bytes are decoded as UTF-8
        // and must equal the text the viewer showed.
        try (InputStream in = contents.getContent(1, 102, version.getContentMd5(), new NullProgressMonitor()).getContent()) {
            assertEquals(shown, IOUtils.toString(in, StandardCharsets.UTF_8));
        }

        // After clearing, the hash is no longer cached and both counters of the summary drop to
        // zero.
        contents.clearCache(new NullProgressMonitor());
        assertFalse(contents.isCached(version.getContentMd5()));
        assertEquals(0, contents.getCacheSummaryEstimate().getNumObjects());
        assertEquals(0, contents.getCacheSummaryEstimate().getTotalSize());
        // Not cached any more, it is asked of the server again.
        try {
            // Without a cached copy the manager goes to the server, which rejects the wrong
            // password with a connectivity exception whose message contains "Login failed".
            contents.getContent(1, 102, version.getContentMd5(), new NullProgressMonitor());
            fail("The server refuses the wrong password");
        } catch (CollabClientServerConnectivityException e) {
            assertThat(e.getMessage(), containsString("Login failed"));
        }
    }
}
