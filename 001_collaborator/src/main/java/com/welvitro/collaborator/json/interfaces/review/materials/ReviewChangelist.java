package com.welvitro.collaborator.json.interfaces.review.materials;

/**
 * A changelist of a review's materials, as the server answers it: the Changelist object the
 * client uploaded, with the server's ids.
 */
public interface ReviewChangelist {
}
