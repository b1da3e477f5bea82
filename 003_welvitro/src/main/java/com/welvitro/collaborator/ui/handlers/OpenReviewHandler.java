package com.welvitro.collaborator.ui.handlers;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.editors.ReviewEditor;
import com.welvitro.collaborator.ui.editors.ReviewEditorInput;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles the Open Review command: opens the Review editor on the review whose id the command's
 * parameter gives, in the active workbench page, or shows the editor if the review is open
 * already. A review that cannot be opened is reported in an error dialog.
 */
public class OpenReviewHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        String reviewIdText = event.getParameter(CollaboratorUI.COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID);
        int reviewId;
        try {
            // Whitespace around the id is allowed. A missing or empty parameter fails in parseInt,
            // as does text that is not a number.
            reviewId = Integer.parseInt(StringUtils.trim(reviewIdText));
        } catch (NumberFormatException e) {
            throw new ExecutionException("Not a review id: '" + reviewIdText + "'", e);
        }

        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null) {
            window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        IWorkbenchPage page = window == null ? null : window.getActivePage();
        if (page == null) {
            throw new ExecutionException("There is no workbench page to open Review #" + reviewId + " in");
        }

        // The workbench does not pass on a failure of the editor's init: it logs it and shows an
        // error part in the editor's place. The failure is taken from the log to be reported.
        FailureRecorder failures = new FailureRecorder();
        // The listener is registered only around openEditor and is removed in the finally block,
        // so it never outlives the call, even when the call throws.
        Platform.addLogListener(failures);
        IEditorPart editor;
        try {
            // Equal inputs for the same id make openEditor return the editor that is already open.
            editor = page.openEditor(new ReviewEditorInput(reviewId), ReviewEditor.ID);
        } catch (PartInitException e) {
            CollaboratorUI.openError(window.getShell(), "Could not open Review #" + reviewId, e, false, true);
            return null;
        } finally {
            Platform.removeLogListener(failures);
        }
        // A part that is not a ReviewEditor is the workbench's error part. It is closed without
        // saving and replaced by a dialog showing the logged failure. A null editor reports
        // nothing.
        if (editor != null && !(editor instanceof ReviewEditor)) {
            page.closeEditor(editor, false);
            CollaboratorUI.openError(window.getShell(), "Could not open Review #" + reviewId, failures.getFailure(), false,
                    true);
        }
        return null;
    }

    /**
     * Keeps the first error logged by the thread that made it, while it is registered.
     */
    private static final class FailureRecorder implements ILogListener {
        private final Thread thread = Thread.currentThread();
        private Throwable failure;

        @Override
        public void logging(IStatus status, String plugin) {
            // Only errors logged by the opening thread count, so errors that other threads log at
            // the same time are not reported. Warnings are ignored, and only the first error is
            // kept.
            if (Thread.currentThread() == thread && failure == null && status.getSeverity() == IStatus.ERROR) {
                // A status with no exception is wrapped, so the dialog always gets a Throwable.
                failure = status.getException() != null ? status.getException() : new PartInitException(status);
            }
        }

        /**
         * @return the first error logged, or a general one if none was
         */
        Throwable getFailure() {
            return failure != null ? failure : new PartInitException("The Review editor could not be created");
        }
    }
}
