package com.welvitro.ccollab.datamodel.client;

/**
 * A user account of the server.
 */
public interface IUser extends IContributor {
    /**
     * @return the server's id of the user
     */
    int getId();

    /**
     * Users are matched by getId as well as by equals (see ReviewParticipantHelper).
     */
    String getDisplayName();
}
