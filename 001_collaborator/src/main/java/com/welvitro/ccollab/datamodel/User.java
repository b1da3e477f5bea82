package com.welvitro.ccollab.datamodel;

/**
 * A user of the server in the display model, known by id.
 */
public final class User {
    private final int id;

    public User(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the id, so two User objects with the same id are
        // interchangeable as map keys.
        return obj instanceof User && ((User) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "user " + id;
    }
}
