/*
 * Builds the header and guidance text shown when moving a review on from its current phase. The
 * text depends on the review's phase, the current user's assignment and role, and the review's
 * defects and conversations. Both public methods test the phase in turn and return null for any
 * phase other than inspecting, rework or planning. The review and user are fixed at construction,
 * and the require helpers throw only on paths that need the missing value.
 */
package com.welvitro.collaborator.ui.messages;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;

/**
 * Various common messages related to the current review
 */
public class ReviewDisplayMessages {
	private Review review;
	private User user;
	
	
	public ReviewDisplayMessages(Review review, User currentUser) {
		this.review = review;
		this.user = currentUser;
	}

	private Review requireReview() {
		if (this.review == null) {
			throw new RuntimeException("No review specified");
		}
		return this.review;
	}
	
	/**
	 * Only the rework and inspecting paths call this, so the header and the planning message still
	 * work with a null user.
	 */
	private User requireUser() {
		if (this.user == null) {
			throw new RuntimeException("No current user specified");
		}
		return this.user;
	}

	public String getMovingOnHeader() {
		Review review = requireReview();

		if (review.getPhase() == Phase.INSPECTING) {
			return "Finishing the review";
		} else if (review.getPhase() == Phase.REWORK) {
			return "Completing the rework phase";
		} else if (review.getPhase() == Phase.PLANNING) {
			return "Completing the planning phase";			
		}
		// Any other phase gives no header, so callers must handle null.
		return null;
	}
	
	/**
	 * Message describing how the user can move the review on from its current phase.
	 */
	public String getMovingOnMessage() {
		Review review = requireReview();

		if (review.getPhase() == Phase.INSPECTING) {
			return getMovingOnMessageForInspecting();
		}
		
		if (review.getPhase() == Phase.REWORK) {
			User user = requireUser();
			Assignment assignment = review.getAssignmentForUser(user);
			// An unassigned user is stopped here, before the role is consulted, since the role
			// comes from the assignment.
			if (assignment == null) {
				return "Because you are not assigned to this review, you cannot take any action here.";
			}
			
			// In rework the role alone picks the text: authors are told to upload fixes, and
			// everyone else is told to wait.
			if (assignment.getRole().isAuthor()) {
				return "Upload your fixes.  When you are finished, the other participants will be invited back to verify your fixes.";
			} else {
				return "The author is responsible for uploading fixes for the defects above.  When this happens, you will get a notification and the review will become active again for you.";
			}
		}
		
		if (review.getPhase() == Phase.PLANNING) {
			return "When you have completed annotating the review materials, return to the review creation wizard begin the inspection phase.";
		}
		
		return null;
	}
	
	private String getMovingOnMessageForInspecting() {
		Review review = requireReview();
		User user = requireUser();
		
		// Stays null only when no blocking reason is found, and the null check further down then
		// chooses between the finish texts and the failure text.
		String whyCannotFinishReview = null;		
		Assignment assignment = review.getAssignmentForUser(user);
		ChatThreadSet chat = review.getConversations();
		
		// Because the checks form an else-if chain, only the first matching reason is reported; a
		// finished participant with unread comments sees only the already-finished text.
		if (assignment == null) {
			whyCannotFinishReview = "You are not assigned to this review.  Only participants can finish reviews.";
			
		} else if (!assignment.getRole().isAllowedToFinishReviews()) {
			whyCannotFinishReview = "Your role, " + assignment.getRole().getDisplayName() + ", cannot finish reviews.  " +
					"When all other participants have finished the review it will automatically go to the next phase.";
			
		} else if (assignment.isFinished()) {
			whyCannotFinishReview = "You have already indicated that you are finished with this review.  You can still make comments or open defects.";
			
		} else if (chat.hasNewConversations(user)) {
			whyCannotFinishReview = "You have unread comments.  You must either post a response or mark the comment as \"read\" before you can finish the review.";

		}
		
		if (whyCannotFinishReview == null) {
			// No defects means finishing accepts the changes; with defects, open ones send the
			// work back to the author, and all-fixed ones accept it.
			if (review.getDefects().size() == 0) {
				return "No defects have been opened.  If you finish the review now, you are accepting these changes as-is.";
			} else if (review.hasOpenDefects()) {
				return "There are open defects.  If you finish the review now, you are instructing the author to fix these defects.  You will be re-invited to the review when the author has uploaded fixes.";
			} else {
				return "All defects have been fixed.  If you finish the review now, you are accepting these changes as-is.  If another participant makes a significant additional comment, you will be re-invited to the review.";
			}
		} else {
			// The reason is appended after a fixed prefix.
			return "Cannot complete the review: " + whyCannotFinishReview;
		}
	}


	
	
}
