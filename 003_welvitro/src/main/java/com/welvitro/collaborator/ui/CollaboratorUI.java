/*
 * Gives the plug-in's UI layer static entry points backed by one lazily created instance, which
 * owns an image registry filled from bundle icons and the current debug window. Other shared state
 * (dialog settings, the preferences helper, the debug flag) sits in static fields filled on first
 * use or at class initialization. Error and warning dialogs run on the display thread through
 * syncExec, and errors also go to the platform log. Server commands run in order: a JSON login,
 * each command under its own sub-monitor, then a batch call that saves and closes open reviews. A
 * second overload runs that sequence in a background job or under a busy cursor.
 */
package com.welvitro.collaborator.ui;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.JsonBatchCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.request.CommitDatabaseRequest;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collaborator.preferences.PreferenceConstants;
import com.welvitro.collaborator.preferences.PrefsHelper;
import com.welvitro.collaborator.ui.debug.DebugWindow;
import com.welvitro.collaborator.ui.preferences.ICollaboratorPreferencesHelper;
import com.welvitro.collaborator.ui.preferences.PreferencesDialogSettings;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.progress.IProgressService;
import org.osgi.framework.Bundle;

public class CollaboratorUI {
	/**
	 * Read once when the class initializes; every dialog title built from it later uses whatever
	 * value it holds at that moment.
	 */
	public static String PRODUCT_NAME = Product.current.getProductName();
	/** The plug-in ID */
	public static final String ID = "com.welvitro.collaborator.ui";

	/** The id of the collaborator perspective */
	public static final String PERSPECTIVE_ID = "com.welvitro.collaborator.ui.collabPerspective";

	/** The id of the open browser command **/
	public static final String COMMAND_OPEN_BROWSER = "org.eclipse.ui.browser.openBrowser";

	/** The URL parameter **/
	public static final String COMMAND_OPEN_BROWSER_PARAM_URL = "url";

	/** The browser ID parameter **/
	public static final String COMMAND_OPEN_BROWSER_PARAM_BROWSER_ID = "browserId";

	/** The id of the AddToReview command */
	public static final String COMMAND_ADD_TO_REVIEW_ID = ID + ".commands.AddToReview";

	/** The id of the OpenReview command */
	public static final String COMMAND_OPEN_REVIEW_ID = ID + ".commands.OpenReview";

	/** The ReviewId parameter used by the OpenReview command */
	public static final String COMMAND_OPEN_REVIEW_PARAM_REVIEW_ID = COMMAND_OPEN_REVIEW_ID + "_ReviewId";

	/** The id of the OpenReviewFile command */
	public static final String COMMAND_OPEN_REVIEW_FILE_ID = ID + ".commands.OpenReviewFile";

	/**
	 * The title of the eclipse parent window of the debug window
	 *
	 */
	private static String DEBUG_WINDOW_PARENT_TITLE = "IDE";

	/** The singleton instance */
	private static CollaboratorUI instance;

	/**
	 * Null until createDebugWindow runs; each call to createDebugWindow replaces the window held
	 * here.
	 */
	private DebugWindow debugWindow;

	/** The image registry **/
	private ImageRegistry imageRegistry = new ImageRegistry();

	/**
	 * Created by the first getDialogSettings call; until then saveDialogSettings has nothing to
	 * write.
	 */
	private static PreferencesDialogSettings dialogSettings;

	/**
	 * Construct the plug-in and make it available
	 */
	private CollaboratorUI() {
		// Every icon descriptor is registered here, so the first getImage or getImageDescriptor
		// call triggers the whole table below.
		initializeImageRegistry(imageRegistry);
	}

	/**
	 * Get the default instance
	 *
	 * @return The shared CollaboratorUI plug-in instance
	 */
	private static CollaboratorUI getInstance() {
		// Created on the first call through any static accessor; later calls return the same
		// object.
		if (instance == null)
			instance = new CollaboratorUI();
		return instance;
	}

	/**
	 * Get the image descriptor for the given key
	 *
	 * @param key Key
	 * @return The image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String key) {
		// ImageRegistry returns null for a key that was never registered.
		return getInstance().imageRegistry.getDescriptor(key);
	}

	/**
	 * Create and initialize the image registry
	 *
	 * @param reg Image registry
	 */
	private static void initializeImageRegistry(ImageRegistry reg) {
		// Each entry path below is resolved against this plug-in's bundle.
		Bundle bundle = Platform.getBundle(ID);
		addToImageRegistry(reg, bundle, Constants.IMG_REFRESH_ENABLED, "icons/elcl16/refresh.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_REFRESH_DISABLED, "icons/dlcl16/refresh.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_EXPAND_ALL, "icons/clcl16/expandall.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_COLLAPSE_ALL, "icons/elcl16/collapseall.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_TASK, "icons/obj16/aitem_obj.png");
		addToImageRegistry(reg, bundle, Constants.IMG_IMPORTANT_TASK, "icons/obj16/aitemi_obj.png");
		addToImageRegistry(reg, bundle, Constants.IMG_NEW_REVIEW_WIZARD, "icons/wizban/newrev_wiz.png");
		addToImageRegistry(reg, bundle, Constants.IMG_EXISTING_REVIEW_WIZARD, "icons/wizban/addrev_wiz.png");
		addToImageRegistry(reg, bundle, Constants.IMG_COLLAB_LOGO_16, "icons/logo16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_COLLAB_LOGO_24, "icons/logo24.png");
		addToImageRegistry(reg, bundle, Constants.IMG_COLLAB_LOGO_32, "icons/logo32.png");
		addToImageRegistry(reg, bundle, Constants.IMG_COLLAB_LOGO_48, "icons/logo48.png");
		addToImageRegistry(reg, bundle, Constants.IMG_USER, "icons/other/user1.png");
		addToImageRegistry(reg, bundle, Constants.IMG_USER_ADD, "icons/other/user1_add.png");
		addToImageRegistry(reg, bundle, Constants.IMG_USER_NEW, "icons/other/user1_new.png");
		addToImageRegistry(reg, bundle, Constants.IMG_USER_ACTIVE, "icons/other/user1_view.png");
		addToImageRegistry(reg, bundle, Constants.IMG_USER_WAITING, "icons/other/user1_time.png");
		addToImageRegistry(reg, bundle, Constants.IMG_USER_FINISHED, "icons/other/user1_preferences.png");
		addToImageRegistry(reg, bundle, Constants.IMG_REVIEW_POOL, "icons/other/icon_user_group.png");
		addToImageRegistry(reg, bundle, Constants.IMG_COMMENT_UNREAD, "icons/other/message_yellow-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_COMMENT, "icons/other/message-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_ACCEPTED, "icons/other/check2-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_DEFECT_OPEN, "icons/other/bug_red-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_DEFECT_FIXED, "icons/other/bug_green_checked-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_DEFECT_REJECT, "icons/other/bug_gray-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_DEFECT_EXTERNALIZED, "icons/other/bug_green_arrow_blue-16.png");
		addToImageRegistry(reg, bundle, Constants.IMG_REJECT, "icons/other/reject.png");
		addToImageRegistry(reg, bundle, Constants.IMG_WEB, "icons/other/web.png");
		addToImageRegistry(reg, bundle, Constants.IMG_SCM_MATERIALS, "icons/obj16/repository.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_CHANGELIST, "icons/obj16/changeset_obj.gif");
		// Shares the changelist icon file but is registered under its own key.
		addToImageRegistry(reg, bundle, Constants.IMG_SCM_CONSOLIDATION_METHOD, "icons/obj16/changeset_obj.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_CHILDREN_STYLE, "icons/other/hierarchical.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_CONVO_PIN_SELECTED, "icons/other/pin_blue_plain-32.png");
		addToImageRegistry(reg, bundle, Constants.IMG_CONVO_PIN_READ, "icons/other/pin_grey_plain-32.png");
		addToImageRegistry(reg, bundle, Constants.IMG_CONVO_PIN_UNREAD, "icons/other/pin_yellow_plain-32.png");
		addToImageRegistry(reg, bundle, Constants.IMG_CONVO_PIN_DEFECT_OPEN, "icons/other/pin_red_plain-32.png");
		addToImageRegistry(reg, bundle, Constants.IMG_CONVO_PIN_DEFECT_RESOLVED, "icons/other/pin_green_plain-32.png");
		addToImageRegistry(reg, bundle, Constants.IMG_ADDING_ARROW_OVERLAY, "icons/ovr16/inadd_ov.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_CHANGED_ARROW_OVERLAY, "icons/ovr16/inchg_ov.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_DELETED_ARROW_OVERLAY, "icons/ovr16/indel_ov.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_REVERTED_ARROW_OVERLAY, "icons/ovr16/inrev_ov.gif");
		addToImageRegistry(reg, bundle, Constants.IMG_ADDED_OVERLAY, "icons/other/added_overlay.png");
		// Included and added share one overlay file, as excluded and deleted do below.
		addToImageRegistry(reg, bundle, Constants.IMG_INCLUDED_OVERLAY, "icons/other/added_overlay.png");
		addToImageRegistry(reg, bundle, Constants.IMG_DELETED_OVERLAY, "icons/other/deleted_overlay.png");
		addToImageRegistry(reg, bundle, Constants.IMG_EXCLUDED_OVERLAY, "icons/other/deleted_overlay.png");
		addToImageRegistry(reg, bundle, Constants.IMG_REVERTED_OVERLAY, "icons/other/reverted_overlay.png");
	}

	private static void addToImageRegistry(ImageRegistry reg, Bundle bundle, String key, String bundleEntry) {
		// Only a descriptor is stored here; the registry builds the Image when get is first called
		// for the key.
		reg.put(key, ImageDescriptor.createFromURL(bundle.getEntry(bundleEntry)));
	}

	public static Image getImage(String key) {
		// The registry owns the returned Image and disposes of it, so callers share it and must
		// not dispose it themselves.
		return getInstance().imageRegistry.get(key);
	}

	public static Image[] getLogoIcons() {
		// Sizes are in ascending order, 16, 24, 32 and 48 pixels, suitable for a window's icon
		// set.
		return new Image[] { getImage(Constants.IMG_COLLAB_LOGO_16), getImage(Constants.IMG_COLLAB_LOGO_24),
				getImage(Constants.IMG_COLLAB_LOGO_32), getImage(Constants.IMG_COLLAB_LOGO_48)
		};
	}

	public static IDialogSettings getDialogSettings() {
		if (dialogSettings == null) {
			// Backed by a child node named "dialogSettings" under the plug-in's preference node,
			// so saved settings live with the preferences.
			dialogSettings = new PreferencesDialogSettings(PrefsHelper.getEclipsePrefsNode().node("dialogSettings"));
		}
		return dialogSettings;
	}

	public static DebugWindow createDebugWindow(Shell launcherShell) {
		// A launcher shell with a parent hands over that parent's shell, so the debug window hangs
		// off the outer window; a top-level launcher is used as is.
		Shell parentShell = (launcherShell.getParent() == null) ? launcherShell : launcherShell.getParent().getShell();
		getInstance().debugWindow = new DebugWindow(parentShell, DEBUG_WINDOW_PARENT_TITLE, false);
		return getInstance().debugWindow;
	}

	public static DebugWindow getDebugWindow() {
		// Null if createDebugWindow has not yet been called.
		return getInstance().debugWindow;
	}

	/**
	 * Returns the existing section or adds a new one with that name; a null parent yields null
	 * instead of throwing.
	 */
	public static IDialogSettings getDialogSettingsSection(IDialogSettings parent, String sectionName) {
		IDialogSettings section = null;
		if (parent != null) {
			section = parent.getSection(sectionName);
			if (section == null)
				section = parent.addNewSection(sectionName);
		}
		return section;
	}

	public static void saveDialogSettings() {
		if (dialogSettings != null) {
			// Writes the settings back to the preference node they were created from.
			dialogSettings.save();
		}
	}

	public static void log(String message, Throwable e) {
		// Every message logged through this overload gets ERROR severity and code 0, whatever its
		// text says.
		log(new Status(IStatus.ERROR, ID, 0, message, e));
	}

	public static void log(IStatus status) {
		// Always written to the bundle's log; debug mode also echoes the status and its stack
		// trace to standard error.
		Platform.getLog(Platform.getBundle(ID)).log(status);
		if (isDebugging()) {
			System.err.println("Collaborator Status: " + status.toString());
			if (status.getException() != null)
				status.getException().printStackTrace();
		}
	}

	/**
	 * Log the error and display the dialog with an error message and the related
	 * exception(s).
	 */
	public static void openError(final Shell shell, final String message, final Throwable tbl, final boolean link,
			final boolean saveLog) {
		// The error is logged first, then syncExec runs the dialog on the UI thread and waits for
		// that runnable, so this can be called from a worker thread.
		log(message, tbl);
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				new CollaboratorErrorDialog(shell, message, tbl, link, saveLog).open();
			}
		});
	}

	/**
	 * Display the dialog with an warning message
	 */
	public static void openWarning(final Shell shell, final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// Title is the product name followed by " Warning".
				MessageDialog.openWarning(shell, CollaboratorUI.PRODUCT_NAME + " Warning", message);
			}
		});
	}

	/**
	 * Read once at class initialization from the "<ID>/debug" option; Boolean.valueOf(null) is
	 * false, so an absent option means debugging is off.
	 */
	private static boolean debugging = Boolean.valueOf(Platform.getDebugOption(ID + "/debug"));

	public static boolean isDebugging() {
		return debugging;
	}

	public static Shell getShell() {
		final Display display = Display.getDefault();
		// Holder that carries the chosen shell out of the runnable, which cannot assign a local
		// variable.
		final ClosureReturn<Shell> shell = new ClosureReturn<Shell>();
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				// The active shell wins outright; the sorted fallback runs only when none is
				// active.
				Shell activeShell = display.getActiveShell();
				if (activeShell != null) {
					shell.set(activeShell);
					return;
				}
				// Fallback when no shell is active. The list is sorted from worst to best, so the
				// preferred shell comes last. If the display has no shells at all, get throws.
				List<Shell> shells = new LinkedList<Shell>(Arrays.asList(display.getShells()));
				Collections.sort(shells, SHELL_COMPARATOR);
				shell.set(shells.get(shells.size() - 1));
			}
		});
		// syncExec has finished by now, so the holder is filled unless the runnable threw.
		return shell.get();
	}

	/**
	 * This comparator returns a positive value when the first shell is better. Collections.sort
	 * therefore orders the shells from worst to best, and the last index is the preferred
	 * candidate. The checks run in priority order: not disposed, then focus, then enabled, then
	 * visible.
	 */
	private static final Comparator<Shell> SHELL_COMPARATOR = new Comparator<Shell>() {
		final static int FIRST_ARG_BETTER = 1;
		final static int SECOND_ARG_BETTER = -1;

		@Override
		public int compare(Shell s1, Shell s2) {
			// Example: a disposed visible shell against a live hidden one is decided here, and the
			// live shell wins before visibility is ever checked.
			if (!s1.isDisposed() && s2.isDisposed())
				return FIRST_ARG_BETTER;
			if (s1.isDisposed() && !s2.isDisposed())
				return SECOND_ARG_BETTER;

			if (s1.isFocusControl() && !s2.isFocusControl())
				return FIRST_ARG_BETTER;
			if (!s1.isFocusControl() && s2.isFocusControl())
				return SECOND_ARG_BETTER;

			if (s1.isEnabled() && !s2.isEnabled())
				return FIRST_ARG_BETTER;
			if (!s1.isEnabled() && s2.isEnabled())
				return SECOND_ARG_BETTER;

			if (s1.isVisible() && !s2.isVisible())
				return FIRST_ARG_BETTER;
			if (!s1.isVisible() && s2.isVisible())
				return SECOND_ARG_BETTER;

			// Ties keep their order because Collections.sort is stable, so among equal shells the
			// one listed last by getShells is picked.
			return 0;
		}
	};

	private static final String PREFERENCE_PAGES_EXTENSION_POINT = "preferencePages";
	private static final String CLASS_ATTRIBUTE = "class";

	/**
	 * Stays null after a failed lookup, so each later call tries the extension registry again.
	 */
	private static ICollaboratorPreferencesHelper prefsHelper = null;

	public static ICollaboratorPreferencesHelper getPrefsHelper() {
		if (prefsHelper == null) {
			// Get config from extension point
			IConfigurationElement[] configElements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor(ID, PREFERENCE_PAGES_EXTENSION_POINT);
			// No registered extension: the failure is logged and null returned, on every call
			// until one appears.
			if (ArrayUtils.isEmpty(configElements)) {
				log("Could not get preferences helper - No preferencePages extension registered", null);
				return null;
			}
			IConfigurationElement configElement = configElements[0];
			// With several helpers, the one whose id matches the runtime (IDE or standalone) is
			// chosen; if neither id is found, the first element is kept.
			if (configElements.length > 1) {
				// More than one helper registered; guess by runtime environment
				String guessConfigElementId;
				if (Collaborator.isRunningIDE())
					guessConfigElementId = "com.welvitro.collaborator.ui.ide.preferencePages";
				else
					guessConfigElementId = "com.welvitro.collaborator.ui.standalone.preferencePages";
				IConfigurationElement[] guessConfigElements = Platform.getExtensionRegistry()
						.getConfigurationElementsFor(ID, PREFERENCE_PAGES_EXTENSION_POINT, guessConfigElementId);
				if (!ArrayUtils.isEmpty(guessConfigElements))
					configElement = guessConfigElements[0];
				// Goes through log(String, Throwable), so this warning is recorded with ERROR
				// severity.
				log("Warning: More than one preferences helper registered!  Choosing: "
						+ configElement.getDeclaringExtension().getLabel(), null);
			}

			try {
				// Instantiates the class named by the "class" attribute; on CoreException the
				// field stays null and the error goes to Collaborator's log.
				prefsHelper = (ICollaboratorPreferencesHelper) configElement
						.createExecutableExtension(CLASS_ATTRIBUTE);
			} catch (CoreException e) {
				Collaborator.log("Could not load Preferences helper from extension point", e);
			}
		}
		return prefsHelper;
	}

	public static int openPreferencesDialog(String pageId, Shell shell, boolean blockOnOpen) {
		ICollaboratorPreferencesHelper prefsHelper = getPrefsHelper();

		// The dialog's pages come from the helper's preference manager.
		PreferenceDialog prefsDialog = new PreferenceDialog(shell, prefsHelper.getPreferenceManager());
		// Use the instance scope
		prefsDialog.setPreferenceStore(
				new ScopedPreferenceStore(new InstanceScope(), PreferenceConstants.QUALIFIER));
		// A null or empty page id leaves the dialog's default page selected.
		if (!StringUtils.isEmpty(pageId))
			prefsDialog.setSelectedNode(pageId);
		prefsDialog.setBlockOnOpen(blockOnOpen);
		// With blockOnOpen false, open returns without waiting for the user to close the dialog.
		return prefsDialog.open();
	}

	public static boolean executeServerCommands(final List<? extends Command> commands, IProgressMonitor monitor) {
		// Example: three commands give 3 + 1 + 1 = 5 units, one for login, one per command and one
		// for the final save.
		final int totalWork = commands.size() + 1 // One for logging in
				+ 1; // One for saving open reviews
		monitor.beginTask("Executing server commands", totalWork);

		UserInfo userInfo = null;
		try {
			monitor.subTask("Logging into " + Product.current.getProductName());
			// A failed login shows an error and returns false before any command runs or the save
			// call is made.
			userInfo = Collaborator.jsonLogin();
		} catch (CollabClientRuntimeException e) {
			openError(getShell(), "Error logging in", e, true, true);
			monitor.done();
			return false;
		}
		monitor.worked(1);
		// One ScmOptions instance is shared by every command in the list.
		IScmOptions scmOptions = new ScmOptions();
		try {
			boolean aborted = false;
			try {
				// Each command gets one unit through its own sub-monitor; the first exception
				// stops the remaining commands.
				for (Command command : commands)
					Collaborator.executeJson(command, userInfo, scmOptions, new SubProgressMonitor(monitor, 1));
			} catch (Throwable tbl) {
				// Set before rethrowing so the finally block sends an aborted commit instead of a
				// normal one.
				aborted = true;
				log("Error running commands " + commands, tbl);
				// The rethrow reaches the outer catches, which pick the dialog by exception type.
				throw tbl;
			} finally {
				// Always save and close open reviews, even on error
				JsonBatchCommand jsonBatchCommand = new JsonBatchCommand();
				CollaboratorJsonApi jsonApi = jsonBatchCommand.getCollaboratorJsonApi();
				CommitDatabaseRequest request = JsonUtils.create(CommitDatabaseRequest.class);
				// False when every command finished, true when one threw.
				request.setAborted(aborted);
				jsonApi.reviewApi().utilitiesApi().saveAllandClose(request);

				// The last work unit, for the save step.
				monitor.worked(1);
				monitor.done();
				monitor.done();
			}
			// Reached only when all commands and the save call returned without throwing.
			return true;
		} catch (final OperationCanceledException e) {
			// Cancellation shows a warning with the exception's message, or "Operation canceled."
			// when that message is blank.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openWarning(CollaboratorUI.getShell(), "Operation canceled",
							Strings.defaultIfBlank(e.getMessage(), "Operation canceled."));
				}
			});
		} catch (final CollabClientInvalidInputException e) {
			// Invalid input is shown as information, not as an error.
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openInformation(CollaboratorUI.getShell(), "Action not allowed", e.getMessage());
				}
			});
		} catch (final ServiceException e) {
			// Service errors show the server's message under the product name as the title.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(CollaboratorUI.getShell(), Product.current.getProductName(), e.getMessage());
				}
			});
		} catch (final Throwable e) {
			// Any other failure, including one thrown by the save call, is logged and shown in the
			// error dialog.
			openError(CollaboratorUI.getShell(), "Error", e, false, true);
		}
		// Every caught failure path ends here with false.
		return false;
	}

	/**
	 * When async is true, this returns immediately after scheduling the job, and failures reach the
	 * user only through the dialogs shown there.
	 *
	 * @return whether the commands ran, when it waits for them (false when one failed, which the
	 *         user was told); true when async
	 */
	public static boolean executeServerCommands(final List<? extends Command> commands, IWorkbenchSite site,
			boolean async) {
		// A one-element array lets the anonymous runnable write the result; it starts true, so the
		// async path returns true.
		final boolean[] ran = { true };
		try {
			if (async) {
				Job job = new org.eclipse.core.runtime.jobs.Job("Updating server") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// The result is dropped and the job always reports OK; failures reach the
						// user only through the dialogs the inner method opens.
						executeServerCommands(commands, monitor);
						return Status.OK_STATUS;
					}
				};
				// A user job shows its progress to the user, and INTERACTIVE priority schedules it
				// ahead of longer background work.
				job.setUser(true);
				job.setPriority(org.eclipse.core.runtime.jobs.Job.INTERACTIVE);
				job.schedule();
			} else {
				IProgressService progressService = null;
				// The site's progress service is used when there is one; otherwise the
				// workbench-wide service is used.
				if (site != null)
					progressService = site.getService(IProgressService.class);
				if (progressService == null)
					progressService = PlatformUI.getWorkbench().getProgressService();
				// busyCursorWhile runs the runnable off the UI thread and blocks here until it
				// finishes, which is why the inner dialogs use syncExec.
				progressService.busyCursorWhile(new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						ran[0] = executeServerCommands(commands, monitor);
					}
				});
			}
		} catch (InvocationTargetException e) {
			// The wrapped exception is unwrapped so the dialog shows the real cause.
			openError(CollaboratorUI.getShell(), "Error running commands", e.getTargetException(), false, true);
			ran[0] = false;
		} catch (InterruptedException e) {
			// Interruption is only logged; no dialog is shown.
			log("Interrupted running commands: " + commands, e);
			ran[0] = false;
		}
		// False after any failure in the synchronous path; the async path always returns true.
		return ran[0];
	}

}
