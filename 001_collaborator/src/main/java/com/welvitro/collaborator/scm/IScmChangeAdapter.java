/*
 * Contract for a set of SCM changes that can be summarized for display and turned into a review
 * upload command.
 */
package com.welvitro.collaborator.scm;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;

public interface IScmChangeAdapter {
	public String getDisplayLabel();
	public String getDisplayContents();
	public boolean isEmpty();
	public AbstractReviewCommand getUploadCommand();
	public IScmOptions getScmOptions();
}
