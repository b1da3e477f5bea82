package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.collaborator.ui.ICommandRunner;
import com.welvitro.collaborator.ui.messages.ReviewDisplayMessages;
import com.welvitro.swt.SwtUtils;
import com.welvitro.swt.TableWrapData2;
import com.welvitro.swt.TableWrapLayout2;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The Moving On section of the Review editor: the review's phase, and what the phase means for
 * the user, that is how the review moves on from it. It follows the phase as it changes and
 * offers no action of its own.
 */
public class MovingOnWidget extends Composite {
    private final IClientSystemGlobals clientSystemGlobals;
    private final IReviewMovingOn movingOn;
    private final Label phaseLabel;
    private final Label headerLabel;
    private final Label messageLabel;

    /**
     * @param commandRunner the runner of the editor's commands; the section has none to run
     */
    public MovingOnWidget(Composite parent, int style, IClientSystemGlobals clientSystemGlobals,
            final IReviewMovingOn movingOn, ICommandRunner commandRunner) {
        super(parent, style);
        this.clientSystemGlobals = clientSystemGlobals;
        this.movingOn = movingOn;

        setLayout(new TableWrapLayout2());
        phaseLabel = new Label(this, SWT.NONE);
        phaseLabel.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB));
        headerLabel = new Label(this, SWT.WRAP);
        headerLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        headerLabel.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB));
        messageLabel = new Label(this, SWT.WRAP);
        messageLabel.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB));

        final IReviewMovingOnListener listener = new ReviewMovingOnAdapter() {
            @Override
            public void phaseChanged(IReviewMovingOn changedMovingOn, Phase phase) {
                if (!isDisposed()) {
                    showPhase(phase);
                }
            }
        };
        movingOn.addMovingOnListener(listener);
        // The model outlives the editor's form, which is rebuilt after some saves.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                movingOn.removeMovingOnListener(listener);
            }
        });
        ReviewMovingOnAdapter.init(movingOn, listener);
    }

    private void showPhase(Phase phase) {
        phaseLabel.setText("Phase: " + (phase == null ? "Unknown" : WordUtils.capitalizeFully(phase.name())));
        String header = null;
        String message = null;
        if (phase != null) {
            // Only the phase is known here, so the display messages are asked only for what
            // depends on the phase alone: the header, and the planning phase's message.
            Review review = new Review(phase, Collections.<User, Assignment> emptyMap(), new ChatThreadSet(),
                    Collections.<IDefect> emptyList());
            ReviewDisplayMessages displayMessages = new ReviewDisplayMessages(review, getSelf());
            header = displayMessages.getMovingOnHeader();
            message = phase == Phase.PLANNING ? displayMessages.getMovingOnMessage() : getMessage(phase);
        }
        show(headerLabel, header);
        show(messageLabel, message);
        layout(true);
        SwtUtils.reflowForm(this);
    }

    private User getSelf() {
        IUser self = clientSystemGlobals.getSelf();
        return self == null ? null : new User(self.getId());
    }

    private static void show(Label label, String text) {
        label.setText(StringUtils.defaultString(text));
        label.setVisible(text != null);
        ((TableWrapData2) label.getLayoutData()).exclude = text == null;
    }

    /**
     * @return how the review moves on from the phase, for every participant
     */
    private String getMessage(Phase phase) {
        String defects = StringUtils.defaultIfEmpty(StringUtils.lowerCase(clientSystemGlobals.getDefectsLabelPlural()),
                "defects");
        String author = StringUtils.defaultIfEmpty(movingOn.getAuthorRoleName(), "author");
        switch (phase) {
        case INSPECTING:
            return "The participants comment on the review materials, open " + defects
                    + " and finish the review.  When all participants have finished the review it will"
                    + " automatically go to the next phase: to rework if " + defects
                    + " are open, else the review is completed.";
        case REWORK:
            return "The " + author + " is responsible for uploading fixes for the open " + defects
                    + ".  When the " + author + " is finished, the other participants will be invited back to"
                    + " verify the fixes.";
        case COMPLETED:
            return "The review is completed.  It needs nothing more from its participants.";
        case CANCELLED:
            return "The review was cancelled.  It needs nothing more from its participants.";
        case REJECTED:
            return "The review was rejected.  It needs nothing more from its participants.";
        default:
            return null;
        }
    }
}
