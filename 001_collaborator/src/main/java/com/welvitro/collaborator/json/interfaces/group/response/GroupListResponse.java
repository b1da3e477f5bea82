package com.welvitro.collaborator.json.interfaces.group.response;

import java.util.List;

/**
 * A list of groups, each parent before its nested groups.
 */
public interface GroupListResponse {
    /**
     * Nesting is read from getLevel together with the order, since each group follows its parent.
     */
    List<GroupDescription> getGroupList();
}
