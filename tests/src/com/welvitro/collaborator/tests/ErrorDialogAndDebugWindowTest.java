/*
 * Drives the error dialog and the debug window inside the running workbench. Each test triggers
 * the screen through CollaboratorUI or Collaborator and then reads the resulting shells with the
 * UiTestUtils helpers. The error test answers the dialog from a DialogCatcher callback that runs
 * inside the dialog's modal loop. The debug window tests open the window and close it in finally
 * around their checks. The last test listens on the platform log while a login runs with the
 * window open.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException.ConnectionErrorType;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.debug.DebugWindow;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * J10 and J11: the error dialog with its links, and the debug window's live log.
 */
public class ErrorDialogAndDebugWindowTest {
    private final Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

    @Test
    public void errorDialogShowsTheErrorAndLinksToThePreferences() {
        // Cleared so the error dialog is really shown rather than only logged, because the catcher
        // below needs a visible shell to find.
        ErrorDialog.AUTOMATED_MODE = false;
        // A one-element array because the lambda can only write through an effectively final
        // local; the callback sets it and the test reads it after await.
        boolean[] pageShown = new boolean[1];
        UiTestUtils.DialogCatcher error = new UiTestUtils.DialogCatcher("Collaborator Error", shell -> {
            for (Link link : UiTestUtils.findAll(shell, Link.class)) {
                if (link.getText().contains("Preferences")) {
                    // Fires the link's selection directly, which opens the preferences dialog as a
                    // child shell of the error dialog, so the loop below can search that shell.
                    link.notifyListeners(SWT.Selection, new Event());
                    for (Shell prefs : shell.getShells()) {
                        // The named button marks the server connection page; the |= keeps the flag
                        // true once any child shell has shown it.
                        pageShown[0] |= UiTestUtils.findNamed(prefs, "PREFS_SERVER_CONNECTION_PAGE_TEST_CONNECTION") != null;
                        prefs.close();
                    }
                }
            }
            // Closing the error shell ends its modal loop, so openError below can return.
            shell.close();
        });
        // openError blocks in the dialog's modal loop, so the catcher has to be created before
        // this call in order to answer it.
        CollaboratorUI.openError(workbenchShell, "Could not load the review",
                new CollabClientServerConnectivityException(ConnectionErrorType.NO_URL, "No server URL"), true, true);
        String texts = error.await();
        assertThat(texts, containsString("Could not load the review"));
        assertThat(texts, containsString("No server URL"));
        assertThat(texts, containsString("save the error log"));
        assertTrue("the link opens the server connection page", pageShown[0]);
    }

    @Test
    public void debugWindowShowsTheSystemDetailsAndTheLiveLog() {
        DebugWindow window = CollaboratorUI.createDebugWindow(workbenchShell);
        window.open();
        try {
            Text log = UiTestUtils.find(window.getShell(), Text.class);
            // The debug window fills its text asynchronously, so the event loop is pumped until
            // the system details appear, for at most ten seconds.
            UiTestUtils.waitUntil("the system details", 10000, () -> log.getText().contains("VM memory"));
            // Logged only after the details show, so the second wait proves that the window keeps
            // following the log while it is open.
            Collaborator.log("An entry logged while the debug window is open");
            UiTestUtils.waitUntil("the new log entry", 10000,
                    () -> log.getText().contains("An entry logged while the debug window is open"));
        } finally {
            window.close();
        }
    }

    @Test
    public void passwordNeverReachesThePlatformLogWhileTheDebugWindowIsOpen() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        StringBuffer logged = new StringBuffer();
        ILogListener listener = (status, plugin) -> logged.append(status.getMessage()).append('\n');
        DebugWindow window = CollaboratorUI.createDebugWindow(workbenchShell);
        window.open();
        // Added after the window opens, so only messages written during the login are captured;
        // finally removes it even if the login throws.
        Platform.addLogListener(listener);
        try {
            Collaborator.jsonLogin();
        } finally {
            Platform.removeLogListener(listener);
            window.close();
        }
        // Checks every message the platform log received, including any that the open debug window
        // caused.
        assertThat(logged.toString(), not(containsString("alice-pass")));
    }
}
