package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A review in the display model: what the client tells its users about where a review stands,
 * made of the review's phase, its users' assignments, its chat threads and its defects.
 */
public class Review {
    private final Phase phase;
    private final Map<User, Assignment> assignments;
    private final ChatThreadSet conversations;
    private final Collection<? extends IDefect> defects;

    /**
     * @param assignments the assignment of each participating user
     */
    public Review(Phase phase, Map<User, Assignment> assignments, ChatThreadSet conversations,
            Collection<? extends IDefect> defects) {
        this.phase = phase;
        // Copied, so later changes to the caller's map do not alter this review; a null map
        // throws.
        this.assignments = new HashMap<User, Assignment>(assignments);
        this.conversations = conversations;
        // Wrapped, not copied: changes to the caller's collection still show, but none can be made
        // through this review.
        this.defects = Collections.unmodifiableCollection(defects);
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * @return the user's assignment, or null if the user does not take part in the review
     */
    public Assignment getAssignmentForUser(User user) {
        // Looked up by User as a hash key, so this relies on User's equals and hashCode.
        return assignments.get(user);
    }

    public ChatThreadSet getConversations() {
        return conversations;
    }

    public Collection<? extends IDefect> getDefects() {
        return defects;
    }

    /**
     * @return whether a defect of the review is still open
     */
    public boolean hasOpenDefects() {
        // Stops at the first open defect; a review with no defects has none open.
        for (IDefect defect : defects) {
            if (defect.getState() == DefectState.OPEN) {
                return true;
            }
        }
        return false;
    }
}
