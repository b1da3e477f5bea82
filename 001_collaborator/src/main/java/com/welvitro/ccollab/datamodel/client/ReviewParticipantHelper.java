package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Follows one user's participation in a review. Register it with
 * {@link IReviewSummary#addReviewSummaryListener(ReviewParticipantHelper)}; subclasses override
 * {@link #roleChanged(IRole)} and {@link #stateChanged(AssignmentState)}, which are called with
 * the values of the user's participant entry whenever they change, and with null once the user
 * no longer takes part. Replaying the summary with
 * {@link ReviewSummaryAdapter#init(IReviewSummary, IReviewSummaryListener)} reports the current
 * values.
 */
public class ReviewParticipantHelper extends ReviewSummaryAdapter {
    /**
     * A null user matches no entry, so the helper then never reports anything.
     */
    private final IUser user;
    /** The user's participant entries this helper listens to. */
    private final Set<IReviewParticipant> hooked = Collections.newSetFromMap(new IdentityHashMap<IReviewParticipant, Boolean>());

    /**
     * This one listener object is added to each hooked entry, so removing it by the same reference
     * unhooks that entry. Only role and state changes are forwarded; the entry argument is
     * dropped.
     */
    private final IReviewParticipantListener participantListener = new ReviewParticipantAdapter() {
        @Override
        public void roleChanged(IReviewParticipant participant, IRole role) {
            ReviewParticipantHelper.this.roleChanged(role);
        }

        @Override
        public void stateChanged(IReviewParticipant participant, AssignmentState state) {
            ReviewParticipantHelper.this.stateChanged(state);
        }
    };

    /**
     * @param user whose participation to follow; null follows nobody
     */
    public ReviewParticipantHelper(IUser user) {
        this.user = user;
    }

    public IUser getUser() {
        return user;
    }

    /**
     * Called when the user's role changes.
     *
     * @param role the new role, or null if the user no longer takes part
     */
    public void roleChanged(IRole role) {
    }

    /**
     * Called when the user's assignment state changes.
     *
     * @param state the new state, or null if the user no longer takes part
     */
    public void stateChanged(AssignmentState state) {
    }

    /**
     * Hooks the user's entries among the added participants and reports their role and state.
     */
    @Override
    public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
        for (IReviewParticipant participant : addedParticipants) {
            // One user can have several entries, for example two roles, and each is hooked and
            // reported.
            if (isOwnEntry(participant)) {
                hookOne(participant);
                // Role is reported before state for each entry.
                roleChanged(participant.getRole());
                stateChanged(participant.getState());
            }
        }
    }

    /**
     * Unhooks the removed entries; reports null once none of the user's entries is left.
     */
    @Override
    public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
        boolean removed = false;
        for (IReviewParticipant participant : removedParticipants) {
            // Only entries this helper hooked count, so removing other users' entries reports
            // nothing.
            if (hooked.remove(participant)) {
                participant.removeParticipantListener(participantListener);
                removed = true;
            }
        }
        // Null is reported only when this call removed the last hooked entry. While the user keeps
        // another entry, nothing is reported.
        if (removed && hooked.isEmpty()) {
            roleChanged(null);
            stateChanged(null);
        }
    }

    /**
     * Hooks the user's entries among the participants without reporting anything.
     */
    void hook(Collection<? extends IReviewParticipant> participants) {
        for (IReviewParticipant participant : participants) {
            if (isOwnEntry(participant)) {
                hookOne(participant);
            }
        }
    }

    /**
     * Unhooks every entry without reporting anything.
     */
    void unhookAll() {
        // Every hooked entry is listened to by the same participantListener object.
        for (IReviewParticipant participant : hooked) {
            participant.removeParticipantListener(participantListener);
        }
        hooked.clear();
    }

    private void hookOne(IReviewParticipant participant) {
        // Hooking the same entry twice adds the listener only once.
        if (hooked.add(participant)) {
            participant.addParticipantListener(participantListener);
        }
    }

    private boolean isOwnEntry(IReviewParticipant participant) {
        IUser participantUser = participant.getUser();
        // Entries may carry a different object for the same user, so equal ids also match. A pool
        // slot nobody has taken has no user and never matches.
        return user != null && participantUser != null
                && (participantUser.equals(user) || participantUser.getId() == user.getId());
    }
}
