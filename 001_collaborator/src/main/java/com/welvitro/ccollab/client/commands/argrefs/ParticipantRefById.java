package com.welvitro.ccollab.client.commands.argrefs;

/**
 * A user participant named by the user's id, in a role named by its system name.
 */
public class ParticipantRefById implements IParticipantRef {
    private final String role;
    /**
     * A primitive, so a participant always names a user id.
     */
    private final int userId;

    /**
     * @param role the system name of the role, such as "reviewer"
     * @param userId the user's id
     */
    public ParticipantRefById(String role, int userId) {
        this.role = role;
        this.userId = userId;
    }

    @Override
    public String getRole() {
        return role;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // Reads, for example, "user 7 as reviewer"; a null role shows as "null".
        return "user " + userId + " as " + role;
    }
}
