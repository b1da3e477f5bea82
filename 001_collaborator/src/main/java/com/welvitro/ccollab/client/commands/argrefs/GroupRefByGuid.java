package com.welvitro.ccollab.client.commands.argrefs;

/**
 * Names a group of the server by its guid.
 */
public class GroupRefByGuid {
    private final String guid;

    /**
     * The guid is kept as given, null included; toString then shows "group null".
     */
    public GroupRefByGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public String toString() {
        return "group " + guid;
    }
}
