package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.ccollab.client.commands.Command;

/**
 * A command on one review, named by its id.
 */
public abstract class AbstractReviewCommand extends Command {
    /**
     * Raw text; subclasses parse it as needed.
     */
    private String review;
    /**
     * Starts empty rather than null, so callers get "" when there were no warnings.
     */
    private String executionResultMessage = "";

    /**
     * @param review the review's id
     */
    public void setReview(String review) {
        this.review = review;
    }

    protected String getReview() {
        return review;
    }

    /**
     * @return the warnings given while running the command; empty when there were none
     */
    public String getExecutionResultMessage() {
        return executionResultMessage;
    }

    protected void setExecutionResultMessage(String executionResultMessage) {
        this.executionResultMessage = executionResultMessage;
    }
}
