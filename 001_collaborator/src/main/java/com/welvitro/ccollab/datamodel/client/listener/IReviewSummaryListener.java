/*
 * Callback interface for a review summary's collections, with an added and a removed event for
 * each kind, each carrying a list. ReviewSummaryAdapter.init replays the current contents as added
 * events in this order: participants, materials, defect log, remote items. Its deInit sends
 * removed events in the reverse order. Neither sends an empty list.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;

import java.util.ArrayList;

/**
 * Told when participants, materials, defect log entries or remote system links are added to or
 * removed from a review.
 */
public interface IReviewSummaryListener {
    void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants);

    void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants);

    /**
     * Each materials object holds changelists; AllMaterials.allChangelists gathers them from all
     * materials into one list.
     */
    void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedMaterials);

    void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> deletedMaterials);

    /**
     * Log entries arrive as a list copied from getDefectLog when they are replayed by init.
     */
    void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedEntries);

    void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedEntries);

    void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedItems);

    void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> deletedItems);
}
