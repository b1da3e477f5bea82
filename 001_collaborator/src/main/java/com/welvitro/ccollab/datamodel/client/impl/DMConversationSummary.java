/*
 * Tracks one conversation of a review summary file, identified by its locator, along with its
 * unread flag and a map from user id to thread state. Each update re-reads the JSON, compares the
 * unread flag, and compares the states over the union of the old and new user ids. Plain listeners
 * hear about unread changes and about state changes of the current user, whose id comes from the
 * file's review summary. State listeners are registered per participant and are called only for
 * that participant's user id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the review summary knows of one conversation in a file: where it is, whether the current
 * user has unread comments in it, and its state for each participant, by the participant's user
 * id.
 */
public class DMConversationSummary implements IConversationSummary {
    /** A state listener together with the participant it listens for. */
    private static final class StateRegistration {
        /**
         * Compared by identity in equals, so the participant object given at removal must be the
         * very object given at registration.
         */
        final IReviewParticipant participant;
        final IConversationSummaryStateListener listener;

        StateRegistration(IReviewParticipant participant, IConversationSummaryStateListener listener) {
            this.participant = participant;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object other) {
            // The listener must not be null, because equals is called on it.
            return other instanceof StateRegistration && ((StateRegistration) other).participant == participant
                    && ((StateRegistration) other).listener.equals(listener);
        }

        @Override
        public int hashCode() {
            // Pairs identityHashCode with the identity test in equals, so equal registrations
            // always hash alike.
            return System.identityHashCode(participant) * 31 + listener.hashCode();
        }
    }

    private final CopyOnWriteArrayList<IConversationSummaryListener> listeners = new CopyOnWriteArrayList<IConversationSummaryListener>();
    /**
     * Each entry pairs a participant with a listener; addIfAbsent, through
     * StateRegistration.equals, stores the same pair only once.
     */
    private final CopyOnWriteArrayList<StateRegistration> stateListeners = new CopyOnWriteArrayList<StateRegistration>();
    private final DMReviewSummaryFile file;
    private final ILocator locator;
    private boolean unread;
    /**
     * An unmodifiable map that update replaces as a whole rather than editing in place.
     */
    private Map<Integer, UserThreadState> states;

    /**
     * The file reference is kept because update needs its review summary to find the current
     * user's id.
     */
    private DMConversationSummary(DMReviewSummaryFile file, JsonObject json) throws ParseException {
        this.file = file;
        locator = JsonValues.locator(JsonValues.object(json, "locator"));
        unread = JsonValues.bool(json, "unread");
        states = states(json);
    }

    /**
     * @return the conversation summary of a JSON object {"locator", "unread", "states"}
     */
    static DMConversationSummary fromJson(JsonObject json, DMReviewSummaryFile file) throws ParseException {
        return new DMConversationSummary(file, json);
    }

    /**
     * @return the locator of a JSON conversation summary, which identifies it within its file
     */
    static ILocator locatorOf(JsonObject json) throws ParseException {
        // Reads the same member the constructor reads, without building a summary.
        return JsonValues.locator(JsonValues.object(json, "locator"));
    }

    /**
     * Keys are decimal user ids: {"12": ...} maps user 12 to its parsed state, with NO_COMMENT as
     * the enumValue fallback. If "states" is absent the map is empty. A key such as "abc" fails
     * with a ParseException at offset 0.
     */
    private static Map<Integer, UserThreadState> states(JsonObject json) throws ParseException {
        Map<Integer, UserThreadState> states = new HashMap<Integer, UserThreadState>();
        JsonObject member = JsonValues.object(json, "states");
        if (member != null) {
            for (String userId : member.keySet()) {
                try {
                    states.put(Integer.valueOf(userId), JsonValues.enumValue(member, userId, UserThreadState.class,
                            UserThreadState.NO_COMMENT));
                } catch (NumberFormatException e) {
                    throw new ParseException("Not a user id in the conversation states: '" + userId + "'", 0);
                }
            }
        }
        return Collections.unmodifiableMap(states);
    }

    /**
     * Takes the values of the JSON. A change of the unread state is reported by
     * unreadStateChanged; a participant's state change goes to the state listeners of that
     * participant, and, when the participant is the current user, to stateChanged.
     */
    void update(JsonObject json, ModelChanges changes) throws ParseException {
        final boolean newUnread = JsonValues.bool(json, "unread");
        if (newUnread != unread) {
            unread = newUnread;
            changes.record(listeners, listener -> listener.unreadStateChanged(this, newUnread));
        }
        // The union of the old and new ids catches users who appear or disappear. A missing user
        // counts as NO_COMMENT: old {7: X} and new {} is reported for user 7 unless X is
        // NO_COMMENT.
        Map<Integer, UserThreadState> oldStates = states;
        final Map<Integer, UserThreadState> newStates = states(json);
        states = newStates;
        Set<Integer> userIds = new HashSet<Integer>(oldStates.keySet());
        userIds.addAll(newStates.keySet());
        // If this is null, the check at the current-user test never matches and no plain
        // stateChanged is recorded.
        Integer currentUserId = file.getReviewSummary().getCurrentUserId();
        for (final Integer userId : userIds) {
            final UserThreadState newState = stateOf(newStates, userId);
            // Enum constants are singletons, so == is a correct comparison.
            if (newState == stateOf(oldStates, userId)) {
                continue;
            }
            // One callback is recorded over all registrations and filtered inside by user id, so
            // only registrations whose participant has this user receive the new state.
            changes.record(stateListeners, registration -> {
                if (userId.equals(userIdOf(registration.participant))) {
                    registration.listener.stateChanged(this, registration.participant, newState);
                }
            });
            // Every id in the set is non-null, because states() keys are parsed integers, so this
            // equals call cannot throw.
            if (userId.equals(currentUserId)) {
                changes.record(listeners, listener -> listener.stateChanged(this, newState));
            }
        }
    }

    private static UserThreadState stateOf(Map<Integer, UserThreadState> states, Integer userId) {
        // A null user id, which userIdOf returns for a missing participant or user, yields
        // NO_COMMENT.
        UserThreadState state = userId == null ? null : states.get(userId);
        return state == null ? UserThreadState.NO_COMMENT : state;
    }

    private static Integer userIdOf(IReviewParticipant participant) {
        return participant == null || participant.getUser() == null ? null : Integer.valueOf(participant.getUser().getId());
    }

    public IReviewSummaryFile getFile() {
        return file;
    }

    public ILocator getLocator() {
        return locator;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * @return the state for the participant's user; NO_COMMENT when the server gave none, or for a
     *         participant without a user
     */
    public UserThreadState getState(IReviewParticipant participant) {
        // Looks the state up by the participant's user id, not by the participant object.
        return stateOf(states, userIdOf(participant));
    }

    public void addConversationSummaryListener(IConversationSummaryListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeConversationSummaryListener(IConversationSummaryListener listener) {
        listeners.remove(listener);
    }

    public void addConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
        // A new registration is built on every call; duplicates are detected by
        // StateRegistration.equals rather than by object identity.
        stateListeners.addIfAbsent(new StateRegistration(participant, listener));
    }

    public void removeConversationSummaryStateListener(IReviewParticipant participant, IConversationSummaryStateListener listener) {
        // Removes the pair only if the participant is the same object that was registered and the
        // listener is equal to the registered one.
        stateListeners.remove(new StateRegistration(participant, listener));
    }

    @Override
    public String toString() {
        // Needs a non-null locator, which holds only if JsonValues.locator returned one at
        // construction.
        return locator.toString();
    }
}
