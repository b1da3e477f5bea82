package com.welvitro.collaborator.ui.actions;

import com.welvitro.collaborator.jobs.ClientModelRefreshJob;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

/**
 * This action will do a refresh from server when
 * run on the jobs. 
 *
 */
public class ClientModelRefreshAction extends Action {

	private final ClientModelRefreshJob job;
	
	/**
	 * Constructor sets appearance of button.
	 */
	public ClientModelRefreshAction(ClientModelRefreshJob job) {
		this.job = job;
		setText("Refresh");
		setToolTipText("Refresh from server");
		setImageDescriptor(CollaboratorUI.getImageDescriptor(Constants.IMG_REFRESH_ENABLED));
		setDisabledImageDescriptor(CollaboratorUI.getImageDescriptor(Constants.IMG_REFRESH_DISABLED));
	}
	
	/**
	 * Run the job given to the constructor. Listeners are added
	 * to get the state of the button correct. The button is disabled
	 * while the job runs.
	 */
	@Override
	public void run() {
		// Disabling the action stops a second click from starting the job again while it runs.
		setEnabled(false);
		// need a listener to enable this button when it is appropriate to run again
		job.addJobChangeListener(new JobChangeAdapter(){
			@Override
			public void done(IJobChangeEvent event) {
				// done can fire on a worker thread, but the enable state must be changed on the UI
				// thread.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						setEnabled(true);
					} } );
				// clean up: remove self when job is finished 
				job.removeJobChangeListener(this);
			}
		});
		
		// run click should do a reload
		job.start();
	}
	
}
