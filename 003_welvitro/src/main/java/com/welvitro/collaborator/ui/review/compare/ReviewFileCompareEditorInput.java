package com.welvitro.collaborator.ui.review.compare;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.collaborator.NotAllowedToAccessVersionContentException;
import com.welvitro.collaborator.ui.ActivityListener;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.review.IConversationContext;
import com.welvitro.collaborator.ui.views.AbstractContextView;
import com.welvitro.swt.SwtUtils;

import java.io.IOException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.ImageMergeViewer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The input of a compare editor on versions of a review file. It opens the editor at once and
 * loads the file and its content from the server in the background. Once the content viewer is
 * up, the editor adapts to what the Conversations view needs (the file as conversation provider,
 * the viewer as conversation context, the left version for new conversations), so the view
 * follows it. Two inputs are equal when their configs are, so opening the same versions again
 * shows the editor already open.
 */
public class ReviewFileCompareEditorInput extends CompareEditorInput {
    private final ICompareConfig config;
    private ILocator locatorToReveal;
    private volatile ICompareModel model;
    private BaseCompareViewer<?> compareViewer;
    private ActivityListener activityListener;

    /**
     * @param locatorToReveal the place to show once the content is up, or null
     */
    public ReviewFileCompareEditorInput(ICompareConfig config, ILocator locatorToReveal) {
        super(new CompareConfiguration());
        this.config = config;
        this.locatorToReveal = locatorToReveal;
        setTitle("Review #" + config.getReviewId());
    }

    /**
     * The editor opens before the input is loaded, so the model can stop its refresh job when the
     * editor closes.
     */
    @Override
    public boolean canRunAsJob() {
        return true;
    }

    /**
     * A failure is reported in an error dialog, and through the message.
     */
    @Override
    protected Object prepareInput(IProgressMonitor monitor) throws InterruptedException {
        SubMonitor progress = SubMonitor.convert(monitor, "Loading Review #" + config.getReviewId(), 100);
        final IWorkbenchPart part = getContainer().getWorkbenchPart();
        // An editor that took this input in place of another one drops the context views' pages
        // of the old input until this one's viewer is up.
        SwtUtils.DISPLAY_SYNC_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AbstractContextView.broadcastReconsiderPart(part);
            }
        });
        ICompareModel newModel = null;
        try {
            newModel = config.createModel(part, progress.newChild(20));
            newModel.configure(getCompareConfiguration());
            Object input = newModel.prepareInput(progress.newChild(80));
            // A canceled load must not become the model, even when all its content arrived.
            if (monitor.isCanceled()) {
                throw new InterruptedException();
            }
            final String title = newModel.getTitle();
            // setTitle touches the editor's title, so it runs on the UI thread.
            SwtUtils.DISPLAY_SYNC_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            });
            model = newModel;
            return input;
        } catch (NotAllowedToAccessVersionContentException e) {
            showFailure("Not allowed to see the content of this file: " + e.getMessage(), e);
        } catch (CollabClientServerConnectivityException | NoLicenseAvailableException | IOException | CoreException e) {
            showFailure("Could not load the file of Review #" + config.getReviewId() + ": " + e.getMessage(), e);
        } finally {
            // model is set only on success. So a model created for a load that failed or was
            // canceled is disposed here, which stops its refresh job.
            if (model == null && newModel != null) {
                newModel.dispose();
            }
        }
        // With no input after a failure, the editor shows nothing. The user has already seen the
        // error dialog.
        return null;
    }

    /**
     * Logs the failure and shows it to the user: the compare editor closes on a failed background
     * load and only logs the message.
     */
    private void showFailure(String message, Exception e) {
        // The message is kept, and the error dialog shows it as well.
        setMessage(message);
        CollaboratorUI.openError(getContainer().getWorkbenchPart().getSite().getShell(), message, e, true, false);
    }

    /**
     * Makes the viewer of the content (a browser for web addresses), and wraps it for the
     * conversations of the file.
     */
    @Override
    public Viewer findContentViewer(Viewer oldViewer, ICompareInput input, Composite parent) {
        Viewer viewer;
        if (input != null && isLiveUrl(input)) {
            // A browser already showing is reused rather than built again.
            viewer = oldViewer instanceof LiveUrlViewer ? oldViewer : new LiveUrlViewer(parent);
        } else {
            viewer = super.findContentViewer(oldViewer, input, parent);
        }
        // The wrapper is made only once the model is loaded, and again only when the framework
        // hands over a different viewer. A reused viewer keeps its wrapper, and no extra context
        // change is sent.
        if (model != null && viewer != null && (compareViewer == null || compareViewer.getViewer() != viewer)) {
            compareViewer = wrap(viewer);
            contextChanged();
        }
        return viewer;
    }

    private static boolean isLiveUrl(ICompareInput input) {
        // With no left element, as in a deleted file, the right one decides.
        ITypedElement element = input.getLeft() != null ? input.getLeft() : input.getRight();
        if (!(element instanceof ServerCompareVersion)) {
            return false;
        }
        FileSource source = ((ServerCompareVersion) element).getVersion().getFileSource();
        return source == FileSource.URL || source == FileSource.SIMULINK;
    }

    private BaseCompareViewer<?> wrap(Viewer viewer) {
        IReusableEditor editor = (IReusableEditor) getContainer().getWorkbenchPart();
        // TextMergeViewer and ImageMergeViewer are both ContentMergeViewers, so they have to be
        // tested before the general case.
        if (viewer instanceof TextMergeViewer) {
            return TextMergeCompareViewer.create((TextMergeViewer) viewer, model, editor);
        } else if (viewer instanceof ImageMergeViewer) {
            return ImageMergeCompareViewer.create((ImageMergeViewer) viewer, model, editor);
        } else if (viewer instanceof ContentMergeViewer) {
            return ContentMergeCompareViewer.create((ContentMergeViewer) viewer, model, editor);
        } else {
            return BaseCompareViewer.create(viewer, model, editor.getSite());
        }
    }

    /**
     * Lets the context views take the new conversation context, and shows the place asked for.
     */
    private void contextChanged() {
        final IWorkbenchPart part = getContainer().getWorkbenchPart();
        final BaseCompareViewer<?> viewer = compareViewer;
        // After the viewer got its input.
        Display.getCurrent().asyncExec(new Runnable() {
            @Override
            public void run() {
                // A newer viewer may have taken over, or the editor closed, before this ran.
                if (viewer != compareViewer || viewer.getViewer().getControl().isDisposed()) {
                    return;
                }
                AbstractContextView.broadcastReconsiderPart(part);
                if (locatorToReveal != null) {
                    viewer.selectAndReveal(locatorToReveal);
                    // The place is shown only once, and later viewers for this input do not jump
                    // back to it.
                    locatorToReveal = null;
                }
            }
        });
    }

    /**
     * @return the place to show once the content is up, or null
     */
    public ILocator getLocatorToReveal() {
        return locatorToReveal;
    }

    /**
     * Shows the place in the editor, now if its content is up, else once it is; null shows none.
     */
    public void reveal(ILocator locator) {
        if (locator == null) {
            return;
        }
        // Once the viewer is gone, the place is kept for the next viewer instead.
        if (compareViewer != null && !compareViewer.getViewer().getControl().isDisposed()) {
            compareViewer.selectAndReveal(locator);
        } else {
            locatorToReveal = locator;
        }
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // The volatile field is read once, so the checks and the adapters use the same model.
        ICompareModel current = model;
        // The adapters are offered only once both the model and the wrapped viewer are up. Until
        // then, the context views find nothing of this input.
        if (current != null && compareViewer != null) {
            if (adapter == IClientSystemGlobals.class) {
                return adapter.cast(current.getClientSystemGlobals());
            }
            if (adapter == IConversationProvider.class || adapter == IReviewFile.class) {
                return adapter.cast(current.getReviewFile());
            }
            if (adapter == IConversationContext.class) {
                return adapter.cast(compareViewer);
            }
            if (adapter == IVersion.class) {
                return adapter.cast(current.getNewConversationVersion());
            }
            if (adapter == ActivityListener.class) {
                if (activityListener == null) {
                    // There is one listener per input, bound to the refresh job of the model that
                    // is current at the first request.
                    activityListener = new ActivityListener(current.getRefreshJob());
                }
                return adapter.cast(activityListener);
            }
        }
        return super.getAdapter(adapter);
    }

    /**
     * Disposes the model with the editor's controls, when the editor closes or takes another
     * input.
     */
    @Override
    protected void handleDispose() {
        super.handleDispose();
        // After disposal, reveal keeps the place instead of using a disposed viewer, and
        // getAdapter falls back to the defaults.
        compareViewer = null;
        if (model != null) {
            model.dispose();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The workbench finds an open editor by its input, so equal configs mean the same editor.
        return obj instanceof ReviewFileCompareEditorInput && ((ReviewFileCompareEditorInput) obj).config.equals(config);
    }

    @Override
    public int hashCode() {
        return config.hashCode();
    }
}
