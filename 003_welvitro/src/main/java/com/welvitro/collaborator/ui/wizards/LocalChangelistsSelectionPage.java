/*
 * Changelist selection page whose viewer is filled with the client's local changelists, loaded in
 * the background through the ProgressWizardDialog container that createViewer casts to. The load
 * reports through a progress monitor, then hands the result to the UI thread with syncExec. There
 * the page either shows the changelists with the default selection, or shows an error and marks
 * itself incomplete.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class LocalChangelistsSelectionPage extends AtomicChangesSelectionPage
{
	private final IScmClientConfiguration clientConfig;

	public LocalChangelistsSelectionPage( IScmClientConfiguration clientConfig, IScmOptions options )
	{
		this( clientConfig, null, options );
	}

	/**
	 * The initial selection may be null, as it is from the two-argument constructor, and it is
	 * applied only after the changelists load.
	 */
	public LocalChangelistsSelectionPage( IScmClientConfiguration clientConfig, IStructuredSelection initialSelection, IScmOptions options )
	{
		super( clientConfig.getScmSystem().getLocalAtomicChangelistsText(), options );
		this.clientConfig = clientConfig;
		setDefaultSelection( initialSelection );
	}

	/**
	 * @see com.welvitro.collaborator.ui.wizards.AtomicChangesSelectionPage#createViewer(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected StructuredViewer createViewer( Composite parent )
	{
		final AtomicChangesViewer viewer = new AtomicChangesViewer( parent, SWT.BORDER );

		viewer.setContentProvider( new ArrayContentProvider() );

		( (ProgressWizardDialog)getContainer() ).runAsync( new ProgressWizardDialog.ISimpleRunnableWithProgress()
		{
			public void run( IProgressMonitor monitor )
			{
				// Stays null when the load fails, and the UI step below turns that into a page
				// error after the error dialog.
				IScmChangelist[] changelists = null;
				try
				{
					changelists = clientConfig.getLocalChangelists( monitor );
				}
				catch( ScmCommunicationException e )
				{
					CollaboratorUI.openError( getShell(), "Error initializing local changelists", e, false, true );
				}

				final IScmChangelist[] finalChangelists = changelists;

				// Widgets are touched only on the UI thread, so the result is passed through
				// syncExec.
				Display.getDefault().syncExec( new Runnable()
				{
					public void run()
					{
						// The page may have closed while the load ran.
						if( viewer.getControl().isDisposed() )
							return;

						if( finalChangelists != null )
						{
							// For Perforce an empty result blocks the page; other systems just
							// show an empty viewer.
							if( PerforceSystem.INSTANCE.equals( clientConfig.getScmSystem() ) && finalChangelists.length == 0 )
							{
								setErrorMessage( "No numbered Pending Changelists found.  You must update the default Pending Changelist to a numbered Pending Changelist." );
								setPageComplete( false );
							}
							else
							{
								viewer.setInput( finalChangelists );
								// The default selection is applied now that the input exists, and
								// revealed.
								viewer.setSelection( getDefaultSelection(), true );
							}
						}
						else
						{
							setErrorMessage( "Error initializing local changelists" );
							setPageComplete( false );
						}
					}
				} );
			}
		} );

		return viewer;
	}
}
