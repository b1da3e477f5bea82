/*
 * Provides a small SWT panel that shows an error message as a link, which opens the server
 * connection preferences, plus an optional read-only line with the exception's text. setError
 * refills both widgets and re-lays out the parent. Static helpers let other views build the same
 * preferences link. They also let the user save the Eclipse log to a chosen path, alone or zipped
 * with extra files, while a cancelable progress dialog runs the copy.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.ui.preferences.ServerConnectionPage;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.swt.RightSizeText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class ErrorUI extends Composite
{
	/**
	 * The <a> markup marks the clickable part of the Link text; each click opens the server
	 * connection preference page.
	 */
	private static final String PREFS_LINK_PROMPT = "You may need to <a>go to the " + CollaboratorUI.PRODUCT_NAME + " Preferences</a> to fix this problem.";

	private Link prefsLink;
	private RightSizeText errorText;

	public ErrorUI( Composite parent )
	{
		super( parent, SWT.NONE );
		setLayout( new GridLayout() );
		prefsLink = createPrefsLink( this );
		errorText = new RightSizeText( this, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI );
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.verticalAlignment = SWT.CENTER;
		errorText.setLayoutData( gridData );
	}

	public void setError( String message, Throwable throwable )
	{
		// Calls can arrive after the panel is gone, and SWT throws on a disposed widget, so such
		// calls are dropped.
		if( isDisposed() )
		{
			return;
		}
		message = StringUtils.defaultString(message);
		// For a configuration error, the preferences prompt is appended after a blank line, so the
		// shown message itself carries the link to the fix.
		if( Collaborator.isConfigError( throwable ) )
		{
			message = message + "\n\n" + PREFS_LINK_PROMPT;
		}
		prefsLink.setText( message );

		String errorDesc;
		// For example, a throwable whose localized message is "timeout" shows "Error: timeout". A
		// null throwable or null message leaves the text empty and hides it.
		if( throwable == null || throwable.getLocalizedMessage() == null )
		{
			errorDesc = "";
		}
		else
		{
			errorDesc = "Error: " + throwable.getLocalizedMessage();
		}
		errorText.setText( errorDesc );
		errorText.setVisible( !errorDesc.isEmpty() );

		// Re-layout is needed because the text and visibility changes can alter the sizes of child
		// widgets, and so this panel's own size within its parent.
		getParent().layout( true, true );
	}

	public static Link createPrefsLink( Composite parent )
	{
		Link prefsLink = new Link( parent, SWT.NONE );
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.CENTER;
		gridData.verticalAlignment = SWT.CENTER;
		prefsLink.setLayoutData( gridData );
		prefsLink.setText( PREFS_LINK_PROMPT );
		// The shell is captured now so the listener can open the preferences dialog later without
		// going back through the parent.
		final Shell shell = parent.getShell();
		prefsLink.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e )
			{
				CollaboratorUI.openPreferencesDialog( ServerConnectionPage.ID, shell, false );
			}
		} );
		return prefsLink;
	}

	public static boolean saveDebugLog( Shell parentShell )
	{
		// The platform log is passed on with no extra files, so the plain-copy path is used. The
		// stream is closed only after the nested call returns, which is after the progress dialog
		// has finished with it.
		File logFile = Platform.getLogFileLocation().toFile();
		InputStream input = null;
		try
		{
			input = new FileInputStream( logFile );
			return saveDebugLog( parentShell, input, "ccollab.log", null );
		}
		catch( FileNotFoundException ex )
		{
			CollaboratorUI.log( "Could not find log file", ex );
			return false;
		}
		finally
		{
			IOUtils.closeQuietly( input );
		}
	}

	/**
	 * Returns true only when the copy runnable finished without throwing. A cancelled dialog, an
	 * I/O error or an interruption gives false.
	 */
	public static boolean saveDebugLog( final Shell parentShell, final InputStream input, final String name, final List<File> extraFiles )
	{
		final FileDialog dialog = new FileDialog( parentShell, SWT.SAVE );
		dialog.setText( "Save Debugging Logs" );
		// With extra files the output is a zip, so the suggested name changes; otherwise the
		// single stream keeps its own name.
		if( extraFiles == null )
		{
			dialog.setFileName( name );
		}
		else
		{
			dialog.setFileName( "ccollab-logs.zip" );
		}
		if( dialog.open() == null || StringUtils.isBlank( dialog.getFileName() ) )
		{
			// cancel
			return false;
		}
		else
		{
			ProgressMonitorDialog progDialog = new ProgressMonitorDialog( parentShell );
			try
			{
				// Runs the copy in a forked thread with a Cancel button while the calling thread
				// waits for it.
				progDialog.run( true, true, new IRunnableWithProgress()
				{
					public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException
					{
						File file = new File( new File( dialog.getFilterPath() ), dialog.getFileName() );
						FileOutputStream output = null;
						try
						{
							file.createNewFile();
							output = new FileOutputStream( file );
							if( extraFiles == null )
							{
								IOUtilsWithProgress.copy( input, output, monitor );
							}
							else
							{
								// The task has one progress unit for the main stream plus one per
								// extra file. For example, three extra files give four units,
								// split 1 and 3 between the two sub-monitors.
								monitor.beginTask( "Saving logs", extraFiles.size() + 1 );
								ZipOutputStream zipOutput = null;
								FileInputStream fileInput = null;
								try
								{
									zipOutput = new ZipOutputStream( output );
									// The main stream is stored first under the given name; each
									// extra file then gets an entry named by its bare file name.
									zipOutput.putNextEntry( new ZipEntry( name ) );
									IOUtilsWithProgress.copy( input, zipOutput, new SubProgressMonitor( monitor, 1 ) );
									zipOutput.closeEntry();

									IteratorWithProgress<File> itr = IteratorWithProgress.getIterator( extraFiles, "Saving file", new SubProgressMonitor( monitor, extraFiles.size() ) );
									while ( itr.hasNext() )
									{
										File extraFile = itr.next();
										try
										{
											fileInput = new FileInputStream( extraFile );
											zipOutput.putNextEntry( new ZipEntry( extraFile.getName() ) );
											IOUtilsWithProgress.copy( fileInput, zipOutput, itr.getIterationProgressMonitor() );
											zipOutput.closeEntry();
										}
										catch( Throwable tbl )
										{
											// A failing extra file is logged and skipped, so the
											// rest of the archive is still written.
											Collaborator.log( "Error saving file " + extraFile.getName(), tbl );
										}
										finally
										{
											IOUtils.closeQuietly( fileInput );
										}
									}
									// Closing the zip writes its central directory; the
									// closeQuietly calls below matter only when an exception skips
									// this line.
									zipOutput.close();
								}
								finally
								{
									IOUtils.closeQuietly( fileInput );
									IOUtils.closeQuietly( zipOutput );
								}
							}
						}
						catch( IOException ex )
						{
							// Wrapped so it can leave the runnable; the catch below unwraps it for
							// the log.
							throw new InvocationTargetException( ex );
						}
						finally
						{
							IOUtils.closeQuietly( output );
						}
					}
				} );
				return true;
			}
			catch( InvocationTargetException ex )
			{
				CollaboratorUI.log( "Error saving debug log files", ex.getTargetException() );
			}
			catch( InterruptedException ex )
			{
				CollaboratorUI.log( "Error saving debug log files", ex );
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			return false;
		}
	}
}
