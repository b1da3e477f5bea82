package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.util.List;

/**
 * The users the requesting user recently chose as participants, by role.
 */
public interface RecentParticipantsResponse {
    /**
     * There is one list per role. A list the server leaves out reads as null, not empty.
     */
    List<UserInfo> getAuthors();

    List<UserInfo> getReviewers();

    List<UserInfo> getModerators();

    List<UserInfo> getObservers();
}
