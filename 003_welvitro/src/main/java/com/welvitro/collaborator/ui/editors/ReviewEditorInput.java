package com.welvitro.collaborator.ui.editors;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of the Review editor: a review of the server, by id. Two inputs for the same review
 * are equal, so opening a review that is open already shows its editor.
 */
public class ReviewEditorInput extends PlatformObject implements IEditorInput {
    /**
     * The id is the whole identity of the input: equals and hashCode use nothing else, so any two
     * inputs for one review match.
     */
    private final int reviewId;

    public ReviewEditorInput(int reviewId) {
        this.reviewId = reviewId;
    }

    public int getReviewId() {
        return reviewId;
    }

    /**
     * @return false: the review lives on the server, and is not offered among the recently used
     *         files
     */
    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        // The tab name, also used as the tooltip and by toString; for example id 42 gives "Review
        // #42".
        return "Review #" + reviewId;
    }

    /**
     * @return null: the editor is not restored when the workbench restarts
     */
    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal inputs let the workbench find and reuse the editor already open on this review
        // instead of opening a second one.
        return obj instanceof ReviewEditorInput && ((ReviewEditorInput) obj).reviewId == reviewId;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, so inputs that are equal always hash alike.
        return reviewId;
    }

    @Override
    public String toString() {
        return getName();
    }
}
