package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The users the current user recently chose for each of the standard roles, found by the role's
 * system name ("moderator", "author", "reviewer", "observer").
 */
public class DMRecentParticipants implements IRecentParticipants {
    /**
     * The keys are lowercase system names, and get lowercases the role's name before looking it
     * up.
     */
    private final Map<String, List<DMUser>> usersBySystemName = new HashMap<String, List<DMUser>>();

    /**
     * Takes the recent users of each role; a null list stands for none.
     */
    public DMRecentParticipants(ArrayList<DMUser> moderators, ArrayList<DMUser> authors, ArrayList<DMUser> reviewers,
            ArrayList<DMUser> observers) {
        put("moderator", moderators);
        put("author", authors);
        put("reviewer", reviewers);
        put("observer", observers);
    }

    private void put(String systemName, List<DMUser> users) {
        // Each list is copied and made unmodifiable. A null list becomes empty, so get and size
        // never meet null values.
        usersBySystemName.put(systemName, users == null ? Collections.<DMUser>emptyList()
                : Collections.unmodifiableList(new ArrayList<DMUser>(users)));
    }

    public List<? extends IUser> get(IRole role) {
        // A null role, a role without a system name, or a name not among the four gives an empty
        // list, never null.
        List<DMUser> users = role == null || role.getSystemName() == null ? null
                : usersBySystemName.get(role.getSystemName().toLowerCase());
        return users == null ? Collections.<DMUser>emptyList() : users;
    }

    public int size() {
        // This counts entries across all four roles, so a user listed as both author and reviewer
        // counts twice.
        int size = 0;
        for (List<DMUser> users : usersBySystemName.values()) {
            size += users.size();
        }
        return size;
    }
}
