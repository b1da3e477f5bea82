package com.welvitro.ccollab.client.commands.admin.review;

import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates a review, with the user who runs the command as its author.
 */
public class CommandReviewCreate extends Command {
    private String title;
    /**
     * Set only when the server answers, so it stays null if creation throws.
     */
    private ReviewInfo createdReviewInfo;

    /**
     * @param title the new review's title; unset for the server to choose one
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        JsonObject review = new JsonObject();
        // Null leaves the title out for the server to choose. An empty string is sent as it is.
        if (title != null) {
            review.addProperty("title", title);
        }
        createdReviewInfo = createJsonApi().commandsApi().createReview(review);
    }

    /**
     * @return the review the command created; null before it ran
     */
    public ReviewInfo getCreatedReviewInfo() {
        return createdReviewInfo;
    }
}
