/*
 * Base for client-model refresh jobs: it prefixes job names with "Refresh " and adds an activity
 * flag that other code can set. getReviewFamily returns a new key on each call, so matching on it
 * needs equals.
 */
package com.welvitro.collaborator.jobs;

import com.welvitro.util.DeepObject;

public abstract class ClientModelRefreshJob extends RefreshJob {
	protected volatile boolean active;

	protected ClientModelRefreshJob(final String name) {
		super("Refresh " + name);
	}

	public void registerActivity(){
		active = true;
	}

	public static Object getReviewFamily(int reviewId) {
		return new ReviewFamily(reviewId);
	}

	public static class ReviewFamily extends DeepObject {
		public final int reviewId;

		public ReviewFamily(final int reviewId ) {
			this.reviewId = reviewId;
		}
	}


}
