/*
 * Wraps an array of SCM changelists so they can be shown as a comma-separated list of ids and
 * uploaded to a review in one add-changelist command. The post-commit flag and the include and
 * exclude masks pass straight through to that command.
 */
package com.welvitro.collaborator.scm;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandAddChangelist;
import com.welvitro.ccollab.client.commands.CommandNoop;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefByObject;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.util.SmartBearUtils;

import java.util.List;

public class ScmChangeAdapter implements IScmChangeAdapter {
	String displayLabel;
	IScmChangelist[] changes;
	IScmOptions options;
	boolean postCommit;
	/**
	 * Left null unless the six-argument constructor is used, and passed to the command as is.
	 */
	List<String> excludeMasks;
	List<String> includeMasks;

	public ScmChangeAdapter(IScmChangelist[] changes, String displayLabel, IScmOptions options) {
		this(changes, displayLabel, options, false);
	}
	public ScmChangeAdapter(IScmChangelist[] changes, String displayLabel, IScmOptions options, boolean postCommit) {
		this.changes = changes;
		this.displayLabel = displayLabel;
		this.options = options;
		this.postCommit = postCommit;
	}
	public ScmChangeAdapter(IScmChangelist[] changes, String displayLabel, IScmOptions options, boolean postCommit, List<String> excludeMasks, List<String> includeMasks) {
		this(changes, displayLabel, options, postCommit);
		this.excludeMasks = excludeMasks;
		this.includeMasks = includeMasks;
	}
	
	public String getDisplayContents() {
		String displayContents;
		// An empty array gives an empty string; otherwise ids are joined with commas and no
		// spaces, so ids 12 and 15 give "12,15".
		if (changes.length == 0)
			displayContents = "";
		else {
			StringBuffer buff = new StringBuffer();
			buff.append(changes[0].getId());
			for (int i=1; i < changes.length; i++) {
				buff.append(",");
				buff.append(changes[i].getId());
			}
			displayContents = buff.toString();
		}
		return displayContents;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}
	
	public boolean isEmpty() {
		return changes.length == 0;
	}

	public AbstractReviewCommand getUploadCommand() {
		if (isEmpty())
			return CommandNoop.INSTANCE;
		// The command takes the client configuration of one changelist, chosen by
		// SmartBearUtils.getFirstObject; the isEmpty check above keeps the array non-empty here.
		CommandAddChangelist command = new CommandAddChangelist(SmartBearUtils.getFirstObject(changes).getClientConfiguration());
		IChangelistRef[] changeRefs = new IChangelistRef[changes.length];
		for (int i=0; i < changes.length; i++)
			changeRefs[i] = new ChangelistRefByObject(changes[i]);
		command.setPostCommit(postCommit);
        command.setChangelists(changeRefs);
        command.setIgnoreEmptyChangelists(true);
        command.setExcludeMasks(excludeMasks);
        command.setIncludeMasks(includeMasks);
		return command;
	}

	public IScmOptions getScmOptions() {
		return options;
	}
}
