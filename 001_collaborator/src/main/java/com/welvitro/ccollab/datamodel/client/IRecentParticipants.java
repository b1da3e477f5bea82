package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * The users the current user recently chose for each role.
 */
public interface IRecentParticipants {
    /**
     * @return the recent users for the role, never null
     */
    List<? extends IUser> get(IRole role);

    /**
     * @return the number of users over all roles
     */
    int size();
}
