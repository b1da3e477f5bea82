/*
 * Adds changes and supporting documents to a review that already exists: the review is supplied to
 * the constructor, so processReviewInfo makes no server call and only returns it, and the base
 * AddToReviewJob then uploads into that review.
 */
package com.welvitro.collaborator.jobs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.scm.IScmChangeAdapter;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddToExistingReviewJob extends AddToReviewJob {
	ReviewInfo reviewInfo;

	public AddToExistingReviewJob(UserInfo currentUserInfo, ReviewInfo reviewInfo, IScmChangeAdapter reviewDocuments, List supportingDocuments) {
		super(currentUserInfo, "Add changes to Review: " + reviewInfo.getTitle(), reviewDocuments, supportingDocuments);
		this.reviewInfo = reviewInfo;
	}

	@Override
	ReviewInfo processReviewInfo(IProgressMonitor monitor) throws CollabClientException {
		return reviewInfo;
	}
}
