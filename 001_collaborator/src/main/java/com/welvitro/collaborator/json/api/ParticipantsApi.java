/*
 * Declares the server operations that look up users and groups who could become participants of a
 * review.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.request.ParticipantFilterRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RecentParticipantRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RecentParticipantsResponse;

/**
 * Finding the users and groups that could become participants of a review.
 */
public interface ParticipantsApi {
    /**
     * Through a CollaboratorJsonApi proxy, the request object becomes the operation's only JSON
     * argument and the reply is converted to ParticipantResponse.
     */
    ParticipantResponse getFilterParticipants(ParticipantFilterRequest request) throws CollabClientException;

    RecentParticipantsResponse getRecentParticipants(RecentParticipantRequest request) throws CollabClientException;
}
