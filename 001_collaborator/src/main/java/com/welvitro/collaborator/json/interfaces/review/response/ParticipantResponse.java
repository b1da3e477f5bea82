package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.group.response.GroupListResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.util.List;

/**
 * The users and groups that could become participants of a review. The server sends at most 100
 * users.
 */
public interface ParticipantResponse {
    /**
     * At most 100 users are answered, so narrowing the filter text finds the others.
     */
    List<UserInfo> getUserInfos();

    GroupListResponse getGroupListResponse();
}
