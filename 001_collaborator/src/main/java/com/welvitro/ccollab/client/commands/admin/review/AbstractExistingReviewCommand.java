package com.welvitro.ccollab.client.commands.admin.review;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;

import org.apache.commons.lang.StringUtils;

/**
 * A command on a review that exists already, named by its id given as text, either directly or
 * through a {@link ReviewRefBySpec}.
 */
public abstract class AbstractExistingReviewCommand extends AbstractReviewCommand {
    /**
     * Names the review this command acts on.
     */
    public void setReviewRef(ReviewRefBySpec reviewRef) {
        // Only the spec text is stored. It is parsed when getReviewId runs, so a bad spec fails at
        // execution.
        setReview(reviewRef.getSpec());
    }

    /**
     * @return the id of the review given
     * @throws CollabClientInvalidInputException if no review, or no review id, was given
     */
    protected int getReviewId() throws CollabClientException {
        String review = getReview();
        if (StringUtils.isBlank(review)) {
            throw new CollabClientInvalidInputException("No review given to " + getClass().getSimpleName());
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. "42a" or a number beyond int
            // range is refused as invalid input.
            return Integer.parseInt(review.trim());
        } catch (NumberFormatException e) {
            throw new CollabClientInvalidInputException("Not a review id: '" + review + "'");
        }
    }

    /**
     * @return the custom field values as the server takes them: {"title": ["value", ...]}
     */
    protected static JsonObject toCustomFieldValues(ICustomFieldRef[] customFields) {
        JsonObject values = new JsonObject();
        for (ICustomFieldRef customField : customFields) {
            // Gson replaces an existing member, so of two fields with one title the later is sent.
            values.add(customField.getTitle(), toJsonArray(customField));
        }
        return values;
    }

    /**
     * @return the field's values as a JSON array
     */
    protected static JsonArray toJsonArray(ICustomFieldRef customField) {
        JsonArray values = new JsonArray();
        // Null values send an empty array.
        if (customField.getValues() != null) {
            for (String value : customField.getValues()) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on review " + getReview();
    }
}
