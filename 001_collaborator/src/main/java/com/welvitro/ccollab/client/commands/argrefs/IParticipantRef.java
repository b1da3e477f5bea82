package com.welvitro.ccollab.client.commands.argrefs;

/**
 * A user participant of a review, in a role, as a command lists it.
 */
public interface IParticipantRef {
    IParticipantRef[] EMPTY_ARRAY = new IParticipantRef[0];

    /**
     * @return the system name of the participant's role, such as "reviewer"
     */
    String getRole();

    /**
     * The user's numeric id; a primitive, so every participant names a user.
     */
    int getUserId();
}
