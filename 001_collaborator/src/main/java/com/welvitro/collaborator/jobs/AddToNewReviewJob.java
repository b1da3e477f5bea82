/*
 * Creates a review on the server and then lets the base AddToReviewJob upload the changes and
 * supporting documents into it. processReviewInfo runs within the first 5 of the base job's 100
 * progress units and returns the info of the created review.
 */
package com.welvitro.collaborator.jobs;

import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewCreate;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.scm.IScmChangeAdapter;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class AddToNewReviewJob extends AddToReviewJob {
	private String reviewTitle;

	public AddToNewReviewJob(UserInfo userInfo, String reviewTitle, IScmChangeAdapter changes, List<File> supportingDocuments) {
		super(userInfo, "Create new Review '" + reviewTitle + "'", changes, supportingDocuments);
		this.reviewTitle = reviewTitle;
	}

	@Override
	ReviewInfo processReviewInfo(IProgressMonitor monitor) throws CollabClientException {
		CommandReviewCreate command = new CommandReviewCreate();
		// A null or blank title leaves the title unset on the create command.
		if (StringUtils.isNotBlank(reviewTitle)) {
			command.setTitle(reviewTitle);
		}

		// Runs with a fresh ScmOptions; a CollabClientException here propagates to the base run,
		// which reports it as an error status and skips both uploads.
		command.validateAndExecute(getCurrentUserInfo(), Collaborator.getClientInterface(), Collaborator.getOptions(), new ScmOptions(), monitor);
		return command.getCreatedReviewInfo();
	}
}
