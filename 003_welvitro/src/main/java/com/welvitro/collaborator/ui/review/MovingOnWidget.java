/*
 * Shows a review's phase, the header and message that ReviewDisplayMessages derives for the
 * current user, and a Finish button when the user may finish. showMovingOn runs once from the
 * constructor and again on each reviewUpdated from the moving-on model. The model's listener is
 * removed when the widget is disposed. Because shown caches the combined texts, an update that
 * changes nothing skips relabelling and relayout. The Finish button hands CommandReviewFinish to
 * the editor's command runner; the widget itself never changes the review.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.client.commands.admin.review.CommandReviewFinish;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The Moving On section of the Review editor: the review's phase, what it means for the user, that
 * is how the review moves on from it, and the Finish action while the user may take it. It follows
 * the review as the refresh brings its changes.
 */
public class MovingOnWidget extends Composite {
    /**
     * Supplies the current user at each refresh, so a change of user shows on the next update.
     */
    private final IClientSystemGlobals clientSystemGlobals;
    /**
     * The live model, read again on every refresh rather than copied.
     */
    private final IReviewMovingOn movingOn;
    private final Label phaseLabel;
    private final Label headerLabel;
    private final Label messageLabel;
    private final Button finishButton;
    /** What the section shows, so that an update that changes none of it leaves the form as it is. */
    private String shown;

    /**
     * @param commandRunner the runner of the editor's commands, which runs the Finish action
     */
    public MovingOnWidget(Composite parent, int style, IClientSystemGlobals clientSystemGlobals,
            final IReviewMovingOn movingOn, final ICommandRunner commandRunner) {
        super(parent, style);
        this.clientSystemGlobals = clientSystemGlobals;
        this.movingOn = movingOn;

        setLayout(new TableWrapLayout2());
        phaseLabel = new Label(this, SWT.NONE);
        phaseLabel.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB));
        headerLabel = new Label(this, SWT.WRAP);
        // The bold font comes from the JFace font registry, which owns it, so the widget does not
        // dispose it.
        headerLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        headerLabel.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB));
        messageLabel = new Label(this, SWT.WRAP);
        messageLabel.setLayoutData(new TableWrapData2(TableWrapData2.FILL_GRAB));
        finishButton = new Button(this, SWT.PUSH);
        // Each label and the button get their own TableWrapData2, because show and showMovingOn
        // cast their layout data to toggle exclude.
        finishButton.setLayoutData(new TableWrapData2());
        finishButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                commandRunner.run(new CommandReviewFinish(), false);
            }
        });

        final IReviewMovingOnListener listener = new ReviewMovingOnAdapter() {
            @Override
            public void reviewUpdated(IReviewMovingOn updatedMovingOn) {
                // Guards against an update reaching the widget after its labels are disposed.
                if (!isDisposed()) {
                    showMovingOn();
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
        // Fills the labels before the first update arrives.
        showMovingOn();
    }

    private void showMovingOn() {
        Phase phase = movingOn.getPhase();
        // For example, Phase.REWORK reads "Phase: Rework". A null phase shows only "Phase:
        // Unknown", with no header, no message and no Finish button.
        String phaseText = "Phase: " + (phase == null ? "Unknown" : WordUtils.capitalizeFully(phase.name()));
        String header = null;
        String message = null;
        boolean mayFinish = false;
        if (phase != null) {
            User self = getSelf();
            Review review = getReview(phase, self);
            ReviewDisplayMessages displayMessages = new ReviewDisplayMessages(review, self);
            header = displayMessages.getMovingOnHeader();
            // The display message takes precedence; getMessage adds a text only for ended phases
            // that have no display message.
            message = StringUtils.defaultString(displayMessages.getMovingOnMessage(), getMessage(phase));
            Assignment assignment = self == null ? null : review.getAssignmentForUser(self);
            // && binds tighter than ||. In INSPECTING, a user may finish unless the message begins
            // "Cannot complete". In REWORK, only a user whose assignment has the author role may
            // finish; with a reviewer the result is false, and with the author it is true,
            // labelled "Finish Rework".
            mayFinish = phase == Phase.INSPECTING && !message.startsWith("Cannot complete")
                    || phase == Phase.REWORK && assignment != null && assignment.getRole().isAuthor();
        }
        String finishText = mayFinish ? (phase == Phase.REWORK ? "Finish Rework" : "Finish Review") : null;
        // The four texts are joined into one key, with null written as "null". An update that
        // yields the same key returns before touching any widget.
        String toShow = phaseText + "\n" + header + "\n" + message + "\n" + finishText;
        if (toShow.equals(shown)) {
            return;
        }
        shown = toShow;
        phaseLabel.setText(phaseText);
        show(headerLabel, header);
        show(messageLabel, message);
        finishButton.setText(StringUtils.defaultString(finishText));
        // The button is both hidden and excluded from layout, so it leaves no gap. layout(true)
        // drops cached sizes, because the label texts may have grown, and then the enclosing form
        // is reflowed.
        finishButton.setVisible(mayFinish);
        ((TableWrapData2) finishButton.getLayoutData()).exclude = !mayFinish;
        layout(true);
        SwtUtils.reflowForm(this);
    }

    /**
     * @return the review in the display model: its participants' assignments, its conversations
     *         (with whether the user has read them) and its defects
     */
    private Review getReview(Phase phase, User currentUser) {
        // Participants without a user are skipped. A participant counts as finished when its
        // state's name begins with "FINISHED".
        IReviewSummary summary = movingOn.getReviewSummary();
        Map<User, Assignment> assignments = new HashMap<User, Assignment>();
        for (IReviewParticipant participant : summary.getParticipants()) {
            if (participant.getUser() != null) {
                assignments.put(new User(participant.getUser().getId()), new Assignment(participant.getRole(),
                        participant.getState() != null && participant.getState().name().startsWith("FINISHED")));
            }
        }
        // This list marks a thread as unread by the user. Read threads get an empty list, and with
        // no current user every thread is read by nobody's count.
        List<User> self = currentUser == null ? Collections.<User> emptyList() : Collections.singletonList(currentUser);
        ChatThreadSet conversations = new ChatThreadSet();
        // A copy, so that adding the overall conversation leaves the summary's own list alone.
        List<IConversation> reviewConversations = new ArrayList<IConversation>(summary.getConversations());
        reviewConversations.add(summary.getOverallConversation());
        for (IConversation conversation : reviewConversations) {
            // Review conversations report isRead, while file conversations below report isUnread,
            // so both branches send an unread thread to self.
            conversations.addThread(conversation.isRead() ? Collections.<User> emptyList() : self);
        }
        for (IScmMaterials materials : summary.getMaterials()) {
            for (IReviewSummaryChangelist changelist : materials.getChangelists()) {
                for (IReviewSummaryFile file : changelist.getFiles()) {
                    for (IConversationSummary conversation : file.getConversations()) {
                        conversations.addThread(conversation.isUnread() ? self : Collections.<User> emptyList());
                    }
                }
            }
        }
        List<IDefect> defects = new ArrayList<IDefect>();
        // The display model takes the defects themselves, one per log entry.
        for (IDefectLogEntry entry : summary.getDefectLog()) {
            defects.add(entry.getDefect());
        }
        return new Review(phase, assignments, conversations, defects);
    }

    /**
     * Null when the globals have no self, which leaves no assignment and so no Finish Rework.
     */
    private User getSelf() {
        IUser self = clientSystemGlobals.getSelf();
        return self == null ? null : new User(self.getId());
    }

    /**
     * A null text hides the label and removes it from the layout. An empty string still shows the
     * label.
     */
    private static void show(Label label, String text) {
        label.setText(StringUtils.defaultString(text));
        label.setVisible(text != null);
        ((TableWrapData2) label.getLayoutData()).exclude = text == null;
    }

    /**
     * @return what an ended review means, for every participant; null for the other phases, which
     *         the display messages cover
     */
    private static String getMessage(Phase phase) {
        // Phases other than these three return null, so an INSPECTING or REWORK message must come
        // from the display messages.
        switch (phase) {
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
