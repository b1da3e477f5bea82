package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A review as the client shows it. It is also the provider of the review's own conversations,
 * those about the review as a whole rather than a file.
 */
public interface IReviewSummary extends IConversationProvider {
    /**
     * @return the id of the review, the same as {@link #getId()}
     */
    int getReviewId();

    IReviewMovingOn getMovingOn();

    IReviewGeneralInfo getGeneralInfo();

    /**
     * These are the same entries as getParticipantsMap, as a collection without keys.
     */
    Collection<? extends IReviewParticipant> getParticipants();

    /**
     * @return the participant entries, keyed by participant id
     */
    HashMap<Integer, DMReviewParticipant> getParticipantsMap();

    /**
     * Replaces the participant entries, keyed as in {@link #getParticipantsMap()}.
     */
    void setParticipants(HashMap<Integer, DMReviewParticipant> participants);

    Collection<? extends IScmMaterials> getMaterials();

    List<? extends IDefectLogEntry> getDefectLog();

    List<? extends IRemoteSystemItem> getRemoteSystemItems();

    List<? extends IReviewChecklist> getReviewChecklists();

    /**
     * @return the checklists the template offers that can be added to the review
     */
    List<? extends ITemplateChecklist> getTemplateChecklists();

    /**
     * @return how long to wait between refreshes from the server, in seconds
     */
    long getRefreshInterval();

    void addReviewSummaryListener(IReviewSummaryListener listener);

    void removeReviewSummaryListener(IReviewSummaryListener listener);

    /**
     * Registers a helper that follows its user's participation, and hooks it at once to that
     * user's current participant entries, without calling it. From then on it is called whenever
     * that user's role or assignment state changes, or the user joins or leaves the review.
     */
    default void addReviewSummaryListener(ReviewParticipantHelper helper) {
        // The cast picks the plain listener overload. Without it this call would resolve to this
        // same method and recurse without end. The listener is registered before the entries are
        // hooked, so a participant added in between still reaches the helper.
        addReviewSummaryListener((IReviewSummaryListener) helper);
        // Hooking does not report anything; replay with ReviewSummaryAdapter.init if the current
        // values are needed.
        helper.hook(getParticipants());
    }

    /**
     * Unregisters a helper added with {@link #addReviewSummaryListener(ReviewParticipantHelper)}
     * and unhooks it from every participant entry, without calling it.
     */
    default void removeReviewSummaryListener(ReviewParticipantHelper helper) {
        // Unregistering first means no participantsAdded can hook a new entry after unhookAll has
        // cleared them.
        removeReviewSummaryListener((IReviewSummaryListener) helper);
        helper.unhookAll();
    }
}
