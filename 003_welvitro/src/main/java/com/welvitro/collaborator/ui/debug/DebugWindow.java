/*
 * Opens a non-blocking window that captures Eclipse platform log entries into a shared text buffer
 * while it is open, and lets the user save them. createContents registers a listener that appends
 * each status and its children to the buffer under the buffer's lock and raises a refresh flag. A
 * self-rescheduling 500 ms UI timer copies the buffer into the text area whenever that flag is
 * set. Opening lowers the root java.util.logging level to FINE, and close removes the listener and
 * resets that level.
 */
package com.welvitro.collaborator.ui.debug;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.CommonsLoggingBridge;
import com.welvitro.collaborator.ui.ErrorUI;
import com.welvitro.collaborator.ui.UIName;
import com.welvitro.swt.RightSizeText;
import com.welvitro.swt.SwtUtils;
import com.welvitro.util.EnvironmentUtils;
import com.welvitro.util.LoggingUtils;
import com.welvitro.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DebugWindow extends Window
{
	/**
	 * Interval of the UI timer that repaints the log text; entries that arrive between ticks
	 * appear together at the next tick.
	 */
	private static final int LOG_DISPLAY_REFRESH_MILLIS = 500;
	private final boolean allLogs;
	/**
	 * Set only when allLogs is true; it is later handed to the save call as an extra file.
	 */
	private File eclipseLogSnapshot;
	private RightSizeText logText;
	/**
	 * Set by the log listener and cleared by the timer, both while holding the buffer lock.
	 */
	private boolean logDisplayNeedsRefresh = false;
	private String parentWindowTitle;


	public DebugWindow(Shell parent, String parentWindowTitle, boolean allLogs)
	{
		super(parent);
		this.allLogs = allLogs;
		// Opening returns at once, so the user can keep reproducing the problem in the main window
		// while capture runs.
		setBlockOnOpen(false);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		this.parentWindowTitle = parentWindowTitle;
	}

	/**
	 * Overridden to set the dialog title.
	 *
	 * @param newShell the shell
	 *
	 * @see Window#configureShell(Shell)
	 */
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Debug Log");
	}

	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(GridLayoutFactory.swtDefaults().create());
		composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		Label messageLabel = new Label(composite, SWT.WRAP);
		messageLabel.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
		messageLabel.setText("Re-create the problem in the main " + parentWindowTitle + " window, and then select \"Save Log\" below:");

		logText = new RightSizeText(composite, SWT.READ_ONLY | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.LEFT | SWT.NO_FOCUS);
		logText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		logText.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		if (allLogs)
		{
			try
			{
				// The snapshot goes into a fresh temp directory under the name eclipse.log; an
				// IOException is only logged, so the window still opens.
				eclipseLogSnapshot = new File(PathUtils.createTempDir("eclipseLogSnapshot", "", null), "eclipse.log");

				FileUtils.copyFile(Platform.getLogFileLocation().toFile(), eclipseLogSnapshot);
			}
			catch (IOException e)
			{
				log.error("Error taking snapshot of Eclipse log", e);
			}
		}

		final StringBuilder buffer = new StringBuilder();
		logListener = new ILogListener()
		{
			public void logging(IStatus status, String plugin)
			{
				// Locking the buffer keeps these appends from interleaving with the timer's and
				// the save button's reads.
				synchronized (buffer)
				{
					appendToLog(buffer, status);
					if (status.isMultiStatus())
						for (IStatus child : status.getChildren())
							appendToLog(buffer, child);

					logDisplayNeedsRefresh = true;
				}
			}

			private void appendToLog(StringBuilder buffer, IStatus status)
			{
				// Statuses already formatted by the bridge skip the severity, date and plugin
				// header line; every status still gets its message, a line break and any stack
				// trace.
				if(!(status instanceof CommonsLoggingBridge.FormattedStatus))
				{
					buffer.append(formatSeverity(status))
							.append(": ")
							.append(new Date())
							.append(": ")
							.append(status.getPlugin())
							.append(SystemUtils.LINE_SEPARATOR);

				}
				buffer.append(status.getMessage());
				buffer.append(SystemUtils.LINE_SEPARATOR);
				if (status.getException() != null)
					buffer.append(ExceptionUtils.getStackTrace(status.getException()));
			}

		};
		Platform.addLogListener(logListener);

		// Lowers the root java.util.logging level to FINE for as long as the window is open; close
		// undoes this by setting the level to null.
		Logger.getLogger("").setLevel(Level.FINE);

		log.debug(Product.current.getProductName() + " version " + Product.current.getProductVersion());
		log.debug("Build Number:" + Product.current.getProductVersionNumber() + "." + Product.current.getProductInternalBuildNumber());
		LoggingUtils.logVmMemory(log);
		LoggingUtils.logSystemProperties(log);
		EnvironmentUtils.logEnvironment(log);

		// Forces the first timer tick to render whatever has been buffered so far, including the
		// details logged just above.
		logDisplayNeedsRefresh = true;
		Display.getDefault().timerExec(LOG_DISPLAY_REFRESH_MILLIS, new Runnable()
		{
			public void run()
			{
				// Once the text widget is disposed, the timer stops rescheduling itself, which
				// ends the refresh loop.
				if (logText.isDisposed())
					return;
				synchronized (buffer)
				{
					if (logDisplayNeedsRefresh)
					{
						logText.setText(buffer.toString());
						// Scrolling to the last line keeps the newest entries in view.
						logText.setTopIndex(logText.getLineCount());
						logDisplayNeedsRefresh = false;
					}
					// timerExec fires only once, so the runnable re-arms itself on every tick.
					Display.getDefault().timerExec(LOG_DISPLAY_REFRESH_MILLIS, this);
				}
			}
		});

		Composite buttonsComposite = new Composite(composite, SWT.NONE);
		buttonsComposite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false).create());
		buttonsComposite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
		Button saveLogButton = new Button(buttonsComposite, SWT.PUSH);
		SwtUtils.setName(saveLogButton, UIName.DEBUG_WINDOW_SAVE_LOG);
		saveLogButton.setText("Save Log");
		saveLogButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				String bufferName;
				List<File> extraFiles;
				// With allLogs, the buffer is saved as gui.log together with ccollab.log from the
				// working directory and the Eclipse log snapshot; otherwise the buffer alone is
				// saved as ccollab.log.
				if (allLogs)
				{
					bufferName = "gui.log";
					extraFiles = Arrays.asList(new File("ccollab.log"), eclipseLogSnapshot);
				}
				else
				{
					bufferName = "ccollab.log";
					extraFiles = null;
				}
				// The log listener appends under the buffer lock, so the buffer is read under it.
				String log;
				synchronized (buffer)
				{
					log = buffer.toString();
				}
				// The window closes only when saveDebugLog returns true; otherwise capture keeps
				// running. getBytes uses the platform default charset.
				if (ErrorUI.saveDebugLog(getShell(), new ByteArrayInputStream(log.getBytes()), bufferName, extraFiles))
					closeShell();
			}
		});
		Button cancelButton = new Button(buttonsComposite, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				closeShell();
			}
		});
		return composite;
	}

	public boolean close()
	{
		// The null check makes repeated close calls harmless, and isLogging reports false once the
		// listener has been removed.
		if (logListener != null)
		{
			Platform.removeLogListener(logListener);
			logListener = null;
		}
		Logger.getLogger("").setLevel(null);
		return super.close();
	}

	public boolean isLogging()
	{
		return logListener != null;
	}

	private static final Log log = LogFactory.getLog(DebugWindow.class);
	private ILogListener logListener;

	/**
	 * Falls back to calling close directly when no shell exists.
	 */
	private void closeShell()
	{
		if (getShell() != null)
			getShell().close();
		else
			close();
	}

	/**
	 * Checks OK first, then CANCEL, ERROR, INFO and WARNING; a status that matches none of these
	 * yields null, which StringBuilder prints as "null" in the header.
	 */
	private String formatSeverity(IStatus status)
	{
		String severity = null;
		if (status.isOK())
			severity = "OK";
		else if (status.matches(IStatus.CANCEL))
			severity = "CANCEL";
		else if (status.matches(IStatus.ERROR))
			severity = "ERROR";
		else if (status.matches(IStatus.INFO))
			severity = "INFO";
		else if (status.matches(IStatus.WARNING))
			severity = "WARNING";
		return severity;
	}
}
