/*
 * Connects a shared refresh job to an ActionItemsBlock. When the view is built, it registers a
 * listener on the job, shows whatever result the job last produced, and starts a new run. Each
 * time a run ends, the listener shows the result again on the UI thread, and the listener is
 * removed when the view is disposed. Opening items goes through them one by one, sending commit
 * items to a commit wizard and the rest to the open-review command.
 */
package com.welvitro.collaborator.ui.views;

import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.collaborator.standalone.ActionItemsRefreshJob;
import com.welvitro.collaborator.ui.ActionItemsBlock;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.collaborator.ui.wizards.CommitReviewWizard;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;
import com.welvitro.jface.IOpenListener2;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The user's action items, as the background refresh job loads them from the server; opening an
 * item opens its review, or for a commit item the wizard that commits the review's changes.
 */
public class ActionItemsView extends ViewPart {
    /** The type of action items that ask the author to commit the reviewed changes. */
    private static final String COMMIT_ACTION_ITEM = "commit";

    private ActionItemsBlock<DMActionItem> block;

    private final JobChangeAdapter refreshListener = new JobChangeAdapter() {
        @Override
        public void done(IJobChangeEvent event) {
            // Job listeners run on the job's thread, so the update is posted to the display thread
            // of the block.
            block.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // The view may be closed between the post and the run, and touching a disposed
                    // block would throw.
                    if (!block.isDisposed()) {
                        showJobResult();
                    }
                }
            });
        }
    };

    @Override
    public void createPartControl(Composite parent) {
        block = new ActionItemsBlock<DMActionItem>(parent, new Runnable() {
            public void run() {
                ActionItemsRefreshJob.INSTANCE.start();
            }
        });
        block.addOpenListener(new IOpenListener2<DMActionItem>() {
            public void open(List<DMActionItem> items) {
                for (DMActionItem item : items) {
                    if (COMMIT_ACTION_ITEM.equals(item.getType())) {
                        if (new ProgressWizardDialog(getSite().getShell(), new CommitReviewWizard(item.getReviewId(),
                                item.getReviewText(), new ScmOptions())).open() == Window.OK) {
                            // Reloads the items only when the wizard ends with OK; a cancelled
                            // wizard leaves the list as it is.
                            ActionItemsRefreshJob.INSTANCE.start();
                        }
                        continue;
                    }
                    try {
                        PlatformUIUtils.executeCommand(getSite(), CollaboratorUI.COMMAND_OPEN_REVIEW_ID,
                                Collections.<String, Object> singletonMap(CollaboratorUI.COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID,
                                        Integer.toString(item.getReviewId())), items);
                    } catch (ExecutionException e) {
                        // A failure is logged and the loop goes on with the next item.
                        CollaboratorUI.log("Error opening " + item, e);
                    }
                }
            }
        });
        getSite().setSelectionProvider(block.getSelectionProvider());
        ActionItemsRefreshJob.INSTANCE.addJobChangeListener(refreshListener);
        // Shows the previous run's items or error at once, before the new run started next
        // replaces them.
        showJobResult();
        ActionItemsRefreshJob.INSTANCE.start();
    }

    private void showJobResult() {
        IStatus result = ActionItemsRefreshJob.INSTANCE.getLastResult();
        if (result.isOK()) {
            block.setActionItems(ActionItemsRefreshJob.INSTANCE.getActionItems());
        } else {
            block.setError(result.getMessage(), result.getException());
        }
    }

    @Override
    public void setFocus() {
        block.setFocus();
    }

    @Override
    public void dispose() {
        // The job is a singleton that outlives the view; without this it would keep calling a
        // listener bound to a disposed block.
        ActionItemsRefreshJob.INSTANCE.removeJobChangeListener(refreshListener);
        super.dispose();
    }
}
