package com.welvitro.ccollab.client.commands.argrefs;

/**
 * A review pool slot named by its role's system name and its pool group's guid.
 */
public class ReviewPoolParticipantRefBySpec implements IReviewPoolParticipantRef {
    private final String role;
    private final String groupGuid;

    /**
     * @param role the system name of the role, such as "reviewer"
     * @param groupGuid the guid of the pool group
     */
    public ReviewPoolParticipantRefBySpec(String role, String groupGuid) {
        // Neither value is checked here; either may be null.
        this.role = role;
        this.groupGuid = groupGuid;
    }

    @Override
    public String getRole() {
        return role;
    }

    @Override
    public String getGroupGuid() {
        return groupGuid;
    }

    @Override
    public String toString() {
        // Gives the guid before the role, for example "pool g1 as reviewer" for guid g1.
        return "pool " + groupGuid + " as " + role;
    }
}
