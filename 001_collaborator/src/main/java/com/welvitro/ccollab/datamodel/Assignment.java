package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IRole;

/**
 * A user's assignment to a review in the display model: the role, and whether the user has
 * finished with the review for now.
 */
public class Assignment {
    private final IRole role;
    /**
     * Fixed at construction, so a change of state needs a new Assignment.
     */
    private final boolean finished;

    public Assignment(IRole role, boolean finished) {
        this.role = role;
        this.finished = finished;
    }

    public IRole getRole() {
        return role;
    }

    /**
     * @return whether the user has said they are finished with the review
     */
    public boolean isFinished() {
        return finished;
    }
}
