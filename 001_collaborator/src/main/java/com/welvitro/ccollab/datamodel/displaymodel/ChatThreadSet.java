package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat threads (conversations) of a review in the display model, each with the users who
 * have not read all of it yet.
 */
public class ChatThreadSet {
    private final List<Set<User>> unreadByThread = new ArrayList<Set<User>>();

    /**
     * Adds a thread.
     *
     * @param unreadBy the users who have not read all of the thread yet
     */
    public void addThread(Collection<User> unreadBy) {
        // A copy, so later changes to the caller's collection do not change the thread.
        unreadByThread.add(new HashSet<User>(unreadBy));
    }

    /**
     * @return whether the user has a thread to read: one with comments the user has not read yet
     */
    public boolean hasNewConversations(User user) {
        // False when there are no threads; matching uses User's equals and hashCode.
        for (Set<User> unreadBy : unreadByThread) {
            if (unreadBy.contains(user)) {
                return true;
            }
        }
        return false;
    }
}
