package com.welvitro.collaborator.json.interfaces.review.materials.request;

import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds changelists to a review's materials; their contents come in a zip sent along.
 */
public interface AddFilesRequest {
    void setReviewId(int reviewId);

    /**
     * @return the list set last, which the request sends as it is when sent
     */
    List<ChangelistDescriptor> getChangelists();

    /**
     * The list stays the request's value, so items added to it after this call are still sent.
     */
    void setChangelists(ArrayList<ChangelistDescriptor> changelists);
}
