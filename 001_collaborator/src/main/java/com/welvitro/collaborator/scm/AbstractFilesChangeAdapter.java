package com.welvitro.collaborator.scm;

import com.google.common.collect.Lists;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandAddChanges;
import com.welvitro.ccollab.client.commands.CommandNoop;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This abstract class handles converting a collection of files and modified files into an
 * IScmChangeAdapter
 *
 * @param <F> -- the type of files being converted.
 */
public abstract class AbstractFilesChangeAdapter<F> implements IScmChangeAdapter {
	/**
	 * Checkouts passed here are used as given; only the entries in files go through getCheckout.
	 */
	private Collection<? extends IScmLocalCheckout> modifiedAndRevertedCheckouts;
	private Collection<F> files;
	private final IScmOptions options;

	/**
	 * @param modifiedAndRevertedCheckouts - this list of checkouts for files that have been
	 *                                     modified, reverted, or both, but do not need to have their local path checked
	 * @param files                        - other files that need to have IScmCheckouts created
	 * @param options                      - the scm options used to create the checkouts.
	 */
	public AbstractFilesChangeAdapter(
			Collection<? extends IScmLocalCheckout> modifiedAndRevertedCheckouts,
			Collection<F> files, IScmOptions options) {
		this.modifiedAndRevertedCheckouts =
				modifiedAndRevertedCheckouts;
		this.files = files;
		this.options = options;
	}

	/**
	 * ${@inheritDoc}
	 */
	public String getDisplayContents() {
		// Both collections count, so 1 checkout plus 2 files shows "3 files"; exactly one shows "1
		// file".
		int size = modifiedAndRevertedCheckouts.size() + files.size();
		return size + " file" + (size == 1 ? "" : "s");
	}

	/**
	 * ${@inheritDoc}
	 */
	public String getDisplayLabel() {
		return "Files";
	}

	/**
	 * ${@inheritDoc}
	 */
	public AbstractReviewCommand getUploadCommand() {
		// With nothing to add, the shared no-op command is returned instead of a CommandAddChanges
		// with no file specs.
		if (isEmpty()) {
			return CommandNoop.INSTANCE;
		}
		CommandAddChanges command = new CommandAddChanges();
		command.setFileSpecs(new ILocalCheckoutsRef[]{new ILocalCheckoutsRef() {
			// Paths are read from the collections each time this is called, in the same order as
			// getCheckouts: given checkouts first, then files.
			public List<File> getResolvedPaths() {
				List<File> resolvedPaths = Lists.newArrayListWithExpectedSize(
					modifiedAndRevertedCheckouts.size() + files.size());
				for (IScmLocalCheckout checkout : modifiedAndRevertedCheckouts) {
					resolvedPaths.add(checkout.getLocalPath());
				}
				for (F f : files) {
					resolvedPaths.add(getFile(f));
				}
				return resolvedPaths;
			}

			// The options parameter here shadows the adapter's own options field, so checkouts are
			// made with what the caller passes in.
			public List<IScmLocalCheckout> getCheckouts(IScmOptions options, IAskUser askUser,
														List<File> previouslyModifiedFiles,
														IProgressMonitor monitor) throws CollabClientException {
				List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();
				checkouts.addAll(modifiedAndRevertedCheckouts);
				// Only the entries in files report progress; the given checkouts are copied
				// without touching the monitor.
				IteratorWithProgress<F> itr =
						IteratorWithProgress.getIterator(files, "Getting unmodified files", monitor);
				while (itr.hasNext()) {
					// Each file gets the iteration's sub-monitor, and a ScmCommunicationException
					// from getCheckout ends the loop and discards the checkouts gathered so far.
					checkouts.add(getCheckout(itr.next(), itr.getIterationProgressMonitor()));
				}
				return checkouts;
			}
		}});
		return command;
	}

	/**
	 * ${@inheritDoc}
	 */
	public IScmOptions getScmOptions() {
		return options;
	}

	/**
	 * Gets the standard java File from the File of type F
	 *
	 * @param file - the File of type F
	 * @return - the standard java file corresponding to the file of type F
	 */
	protected abstract File getFile(F file);

	/**
	 * Gets an IScmLocalCheckout from a File of type F.
	 *
	 * @param file           - the File that needs an IScmLocalCheckout
	 * @param progressMonitor - the ProgressMonitor used to cancel this operation.
	 * @return - the IScmLocalCheckout corresponding to the file of type F
	 * @throws ScmCommunicationException if there's an exception getting the checkout
	 */
	protected abstract IScmLocalCheckout getCheckout(F file,
		IProgressMonitor progressMonitor) throws ScmCommunicationException;

	/**
	 * ${@inheritDoc}
	 */
	public boolean isEmpty() {
		// Empty only when both collections are empty; getUploadCommand relies on this to pick the
		// no-op command.
		return modifiedAndRevertedCheckouts.isEmpty() && files.isEmpty();
	}
}
