package com.welvitro.ccollab.client.commands.argrefs;

/**
 * Names a user of the server by id.
 */
public class UserRefById {
    /**
     * A primitive, so a user reference always holds an id and is never null.
     */
    private final int id;

    public UserRefById(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "user " + id;
    }
}
