package com.welvitro.ccollab.client.commands.diffs;

import java.util.Collections;
import java.util.List;

/**
 * Describes a command that adds the output of an SCM's diff command to a review: the diff
 * command's name and the options that must not be passed to it.
 */
public class AddScmDiffsCommandDescriptor {
    private final String humanReadableCommandName;
    private final List<String> argsToAvoid;

    public AddScmDiffsCommandDescriptor(String humanReadableCommandName, List<String> argsToAvoid) {
        this.humanReadableCommandName = humanReadableCommandName;
        // Wraps the list rather than copying it: it cannot be changed through this class, but
        // later changes to the list passed in still show.
        this.argsToAvoid = Collections.unmodifiableList(argsToAvoid);
    }

    /**
     * @return the diff command as the user types it, such as "git diff"
     */
    public String getHumanReadableCommandName() {
        return humanReadableCommandName;
    }

    /**
     * @return the options that change the format of the diff command's output
     */
    public List<String> getArgsToAvoid() {
        return argsToAvoid;
    }
}
