/*
 * Background user job that resolves a target review through the subclass hook processReviewInfo,
 * uploads the SCM changes into it with the adapter's upload command, and then uploads each
 * supporting document as its own changelist. run performs these three steps in that order, because
 * both uploads need the review id. It turns the outcome into an Eclipse status: OK, a warning
 * carrying the upload command's messages, cancel, or an error. The resolved review is kept in a
 * field and exposed through getReviewInfo once the job has finished.
 */
package com.welvitro.collaborator.jobs;

import com.google.common.base.Strings;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.resourcebundlers.Messages;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AddToReviewJob extends Job {

	private UserInfo currentUserInfo;
	IScmChangeAdapter changes;
	/**
	 * Must not be null, because run calls isEmpty on it; an empty list gives the supporting
	 * documents no share of the progress.
	 */
	List<File> supportingDocuments;
	/**
	 * Set by run from processReviewInfo; it stays null if that step throws.
	 */
	private ReviewInfo reviewInfo;

	public AddToReviewJob(UserInfo currentUserInfo, String name, IScmChangeAdapter changes, List<File> supportingDocuments) {
		super(name);
		this.currentUserInfo = currentUserInfo;
		// Marks the job as user-initiated, so the platform shows its progress to the user.
		setUser(true);
		this.changes = changes;
		this.supportingDocuments = supportingDocuments;
	}

	public UserInfo getCurrentUserInfo() {
		return currentUserInfo;
	}

	@Override
	public boolean belongsTo(Object family) {
	    // Belongs only to the plugin-wide family; RefreshJob.run searches that family too but
	    // filters with instanceof, so it never changes this job.
	    return family == Collaborator.JOB_FAMILY;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(Messages.getString("ReviewJob.task.updateReview"), 100);

            // Of the 100 units, 5 go to resolving the review.
            int progressPercentage = 5;
            reviewInfo = processReviewInfo( new SubProgressMonitor(monitor, progressPercentage));
            
            // split the remaining progress between the changes and the supporting documents, if any
            IProgressMonitor changesMonitor;
            IProgressMonitor supportingMonitor;
            // Without supporting documents, the changes get the remaining 95 units; otherwise the
            // changes get 100 - 5 - 20 = 80 and the documents get 20.
            if ( supportingDocuments.isEmpty())
            {
	            changesMonitor = new SubProgressMonitor(monitor, 100 - progressPercentage - 0);
	            supportingMonitor = new NullProgressMonitor();
            }
            else
	        {
	            changesMonitor = new SubProgressMonitor(monitor, 100 - progressPercentage - 20);
	            supportingMonitor = new SubProgressMonitor(monitor, 20);
	        }
	        
            // This must come after processReviewInfo, because processChanges reads the id from
            // reviewInfo.
            String executionResultMsg = processChanges(changesMonitor);
            changesMonitor.done();
            processSupportingDocumentsJson(supportingMonitor, reviewInfo);
            supportingMonitor.done();

            // report any messages from the upload in the job status
            return executionResultMsg.length() == 0 ? Status.OK_STATUS
        			: new MultiStatus( Collaborator.ID, 0,
        					new IStatus[] { new Status(IStatus.WARNING, Collaborator.ID, executionResultMsg)},
        					"Some warnings occurred trying to " + getName(), null);
		}
		catch (OperationCanceledException e) {
			// Cancellation signalled through a progress monitor becomes a cancel status, not an
			// error.
			return Status.CANCEL_STATUS;
		}
		catch (Exception e) {
			Exception reported = e;
			
			// report nicer error for invalid ticket
			String message = Strings.nullToEmpty( reported.getMessage());
			// Server errors that mention InvalidAuthentication are replaced by a message asking
			// the user to log in again; the status then carries the replacement, not the original
			// exception.
			if (message.contains("Errors found:") && message.contains("InvalidAuthentication"))
	            reported = new CollabClientException( "Your login ticket is invalid.  " +
	            		"Please try \"ccollab --use-json-api login\" on the command line and retry this command.");
			
			return new MultiStatus(Collaborator.ID, 0, new IStatus[] {new Status(IStatus.ERROR, Collaborator.ID, 0, "Could not finish Review Job", reported)}, "An error occurred trying to " + getName(), null);
		}
		finally {
			// Closes the top-level task on every path, including errors and cancellation.
			monitor.done();
		}
	}

	abstract ReviewInfo processReviewInfo(IProgressMonitor monitor) throws CollabClientException;

	private String processChanges(IProgressMonitor monitor) throws CollabClientException, IOException
	{
		AbstractReviewCommand command = changes.getUploadCommand();
		// The upload targets the review resolved first; reviewInfo must already be set by run.
		command.setReview(reviewInfo.getReviewId().toString());

		// Executes through the shared JSON path with the adapter's own SCM options; the message
		// left on the command is returned, and an empty one becomes OK_STATUS in run.
		Collaborator.executeJson(command, currentUserInfo, changes.getScmOptions(), monitor);

		// return any messages from the command back to the caller
        return command.getExecutionResultMessage().toString();
	}

	private void processSupportingDocumentsJson(IProgressMonitor monitor, ReviewInfo reviewInfo) throws CollabClientException, IOException {
		// Each document gets 100 units, 20 to add the local file and 80 to build its zip, so 3
		// documents give 300 units.
		monitor.beginTask(Messages.getString("ReviewJob.task.supportingDocuments"), supportingDocuments.size() * 100);

        JsonBatchCommand jsonBatchSysAdminCommand = new JsonBatchCommand();
        CollaboratorJsonApi jsonApi = jsonBatchSysAdminCommand.getCollaboratorJsonApi();
        // Fetched once before the loop and reused for every document's changeset.
        String binaryFilePatterns = jsonApi.systemAdminApi().systemApi().fileTypesApi().getBinaryFilePatterns();

        // Each document is uploaded in its own request with its own temporary zip, deleted after it.
        for (File file : supportingDocuments) {

			ScmChangeset changeSet = new ScmChangeset();
			// Each document is wrapped as a changeset that holds just that one file.
			IScmLocalCheckout checkout = ScmUtils.getUncontrolledFile(file);
			changeSet.addLocalCheckout(checkout, false, new SubProgressMonitor(monitor, 20));
			
            IScmClientConfiguration config = checkout.getClientConfiguration();
            IScmSystem system = config.getScmSystem();
            IScmConnectionParameters connectionParams = config.getServerConfiguration(checkout, null, null);
            
            AddFilesRequest request = JsonUtils.create( AddFilesRequest.class);
            request.setReviewId(reviewInfo.getReviewId());
            // The request starts with an empty changelist list and gets exactly one changelist
            // below.
            request.setChangelists( new ArrayList<ChangelistDescriptor>());
            File targetZipFile = PathUtils.createTempFile("store-", ".zip");
            try {
                List<File> attachedFiles = new ArrayList<File>();
                attachedFiles.add(targetZipFile);
                ChangelistDescriptor changelist = Scm.buildChangeset(binaryFilePatterns, new Scm.ChangesetParameters(changeSet), system, connectionParams, targetZipFile, new SubProgressMonitor(monitor, 80));
                request.getChangelists().add(changelist);
                // Sends the request with the zip attached; if this throws, the loop stops and
                // later documents are not uploaded, but the finally still deletes this zip.
                jsonApi.reviewApi().reviewMaterialsApi().addFiles(request, attachedFiles);
            } finally {
                // The zip is only needed for the upload.
                targetZipFile.delete();
            }
        }

        monitor.done();
	}
	
	public final ReviewInfo getReviewInfo() {
	    // getResult stays null until the job has finished running, so calling this earlier throws;
	    // after a failed run it can still return null.
	    if (getResult() == null)
	    	throw new RuntimeException( "AddToReview job is not done");
		return reviewInfo;
	}
}
