/*
 * Opens a compare editor for each selected review element. It builds a
 * ReviewFileCompareEditorInput from a review id, a file version id and an optional locator, then
 * either brings forward an editor the page already has for that input or opens a new one.
 * createInput dispatches on the element's type. File-like elements go through createFileInput,
 * which reads the version id from the data-model implementation. Defect entries go through
 * createDefectInput, which needs the review summary adapted from the active part. An element that
 * yields no input throws ExecutionException, which ends the loop, so later elements stay unopened.
 */
package com.welvitro.collaborator.ui.handlers;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.collaborator.ui.review.compare.CompareReference;
import com.welvitro.collaborator.ui.review.compare.ReviewFileCompareConfig;
import com.welvitro.collaborator.ui.review.compare.ReviewFileCompareEditorInput;
import com.welvitro.collaborator.ui.review.materials.ReviewSummaryFile;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles the Open Review File command: opens a compare editor on the versions of each review
 * file in the selection, which may hold files of the review materials, conversations in them,
 * defect log entries, or references to a file version. The editor shows the file's version that
 * the element names (for a conversation or defect, at its place) with the version before it. A
 * file already open on those versions is shown again.
 */
public class OpenReviewFileHandler extends AbstractHandler {
    /**
     * A selection that is empty or not structured does nothing.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
            return null;
        }
        // The event's window is preferred; the workbench's active window is the fallback, and
        // having neither is an error.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null) {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        if (page == null) {
            throw new ExecutionException("There is no workbench page to open the file in");
        }
        // Elements are opened in selection order. When one fails, the earlier ones stay open and
        // the rest are not tried.
        for (Object element : ((IStructuredSelection) selection).toList()) {
            open(page, createInput(element, HandlerUtil.getActivePart(event)));
        }
        return null;
    }

    private static void open(IWorkbenchPage page, ReviewFileCompareEditorInput input) {
        // The page looks the input up among its open editors. The found editor's input type is
        // checked before the cast, since findEditor can return other kinds of editor.
        IEditorPart editor = page.findEditor(input);
        if (editor != null && editor.getEditorInput() instanceof ReviewFileCompareEditorInput) {
            page.activate(editor);
            ((ReviewFileCompareEditorInput) editor.getEditorInput()).reveal(input.getLocatorToReveal());
        } else {
            // No matching editor, so a new compare editor is opened on this page with the input.
            CompareUI.openCompareEditorOnPage(input, page);
        }
    }

    /**
     * @param activePart the part the command runs in, whose review a defect log entry is of
     */
    private static ReviewFileCompareEditorInput createInput(Object element, IWorkbenchPart activePart) throws ExecutionException {
        // A reference already carries both ids; it has no locator, so the file opens with nothing
        // to reveal.
        if (element instanceof CompareReference) {
            CompareReference reference = (CompareReference) element;
            return new ReviewFileCompareEditorInput(new ReviewFileCompareConfig(reference.reviewId, reference.versionId), null);
        }
        if (element instanceof ReviewSummaryFile) {
            return createFileInput(((ReviewSummaryFile) element).getFile(), null);
        }
        if (element instanceof IReviewSummaryFile) {
            return createFileInput((IReviewSummaryFile) element, null);
        }
        // A conversation opens its file at the conversation's own place.
        if (element instanceof IConversationSummary) {
            IConversationSummary conversation = (IConversationSummary) element;
            return createFileInput(conversation.getFile(), conversation.getLocator());
        }
        if (element instanceof IDefectLogEntry) {
            return createDefectInput((IDefectLogEntry) element, activePart);
        }
        // Anything else in the selection, even one unknown element, stops the command.
        throw new ExecutionException("Cannot open " + element + " in the compare editor");
    }

    private static ReviewFileCompareEditorInput createFileInput(IReviewSummaryFile file, ILocator locator) throws ExecutionException {
        // Only DMReviewSummaryFile carries a version id. Other implementations and a null id are
        // refused alike.
        Integer versionId = file instanceof DMReviewSummaryFile ? ((DMReviewSummaryFile) file).getVersionId() : null;
        if (versionId == null) {
            throw new ExecutionException("File " + file.getPath() + " has no version to open");
        }
        // The review id is reached through the file's changelist, its materials and their review
        // summary.
        int reviewId = file.getChangelist().getScmMaterials().getReviewSummary().getReviewId();
        return new ReviewFileCompareEditorInput(new ReviewFileCompareConfig(reviewId, versionId.intValue()), locator);
    }

    /**
     * Opens the version the defect was found in; when the entry does not name it, the newest
     * version of the file of that path.
     */
    private static ReviewFileCompareEditorInput createDefectInput(IDefectLogEntry entry, IWorkbenchPart activePart) throws ExecutionException {
        // A defect entry does not name its review, so the review summary is adapted from the
        // active part. With no part, or a part that does not adapt, the entry cannot be opened.
        IReviewSummary reviewSummary = activePart == null ? null : Adapters.adapt(activePart, IReviewSummary.class);
        if (entry.getFilePath() == null || reviewSummary == null) {
            throw new ExecutionException("Cannot find the file of " + entry);
        }
        Integer versionId = entry instanceof DMDefectLogEntry ? ((DMDefectLogEntry) entry).getFileVersionId() : null;
        // An entry that names its version opens that version directly, at the defect's place.
        if (versionId != null) {
            return new ReviewFileCompareEditorInput(new ReviewFileCompareConfig(reviewSummary.getReviewId(), versionId.intValue()),
                    entry.getLocator());
        }
        // Otherwise the first file whose path equals the entry's path is used, in the order
        // materials, changelists and files are listed.
        for (IScmMaterials materials : reviewSummary.getMaterials()) {
            for (IReviewSummaryChangelist changelist : materials.getChangelists()) {
                for (IReviewSummaryFile file : changelist.getFiles()) {
                    if (entry.getFilePath().equals(file.getPath())) {
                        return createFileInput(file, entry.getLocator());
                    }
                }
            }
        }
        // No listed file has the entry's path.
        throw new ExecutionException("File " + entry.getFilePath() + " is no longer in Review #" + reviewSummary.getReviewId());
    }
}
