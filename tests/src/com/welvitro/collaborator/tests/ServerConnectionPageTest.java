/*
 * Opens the server connection preference page, presses its Test Connection button, and reads the
 * dialog that answers. testConnection finds the preferences dialog among the display's shells by
 * the button's UI name. It keeps that shell so the after method can close it, and it arms a
 * DialogCatcher before firing the button so the answer is caught during the blocking press. Each
 * test writes the server preferences first, and the malformed URL test restores working ones
 * afterwards.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.preferences.ServerConnectionPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * J1: the server connection page's Test Connection against the review server stand-in.
 */
public class ServerConnectionPageTest {
    private Shell prefsShell;

    /** Opens the page as the error panel's preferences link does, presses Test Connection, and reads the answer. */
    private String testConnection(String answerTitle) {
        Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // The preferences dialog must still be open when this returns, because the loop below
        // searches the display's shells for it.
        CollaboratorUI.openPreferencesDialog(ServerConnectionPage.ID, workbenchShell, false);
        Button test = null;
        for (Shell shell : workbenchShell.getDisplay().getShells()) {
            Button named = (Button) UiTestUtils.findNamed(shell, "PREFS_SERVER_CONNECTION_PAGE_TEST_CONNECTION");
            // Only a visible shell counts; if several match, the last one found is kept.
            if (named != null && shell.isVisible()) {
                prefsShell = shell;
                test = named;
            }
        }
        assertNotNull("Test Connection button of the preferences dialog", test);
        // Armed before the press, because the press blocks in the answer dialog's modal loop and
        // the catcher's timer must already be running to close that dialog.
        UiTestUtils.DialogCatcher answer = new UiTestUtils.DialogCatcher(answerTitle);
        test.notifyListeners(SWT.Selection, new Event());
        return answer.await();
    }

    @After
    public void closePreferences() {
        // Skipped when the page never opened or its shell has already been closed.
        if (prefsShell != null && !prefsShell.isDisposed()) {
            prefsShell.close();
        }
    }

    @Test
    public void connectionSucceedsWithTheRightPassword() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        // Success is reported in a dialog titled Test, and failures in the error dialog.
        assertThat(testConnection("Test"), containsString("Successfully connected to the Collaborator Server."));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "wrong");
        String answer = testConnection("Collaborator Error");
        assertThat(answer, containsString("Could not verify connection to Collaborator Server"));
        assertThat(answer, containsString("InvalidAuthentication"));
    }

    @Test
    public void malformedUrlIsReported() throws Exception {
        UiTestUtils.setServerPrefs("htp:/x", "alice", "alice-pass");
        try {
            String answer = testConnection("Collaborator Error");
            assertThat(answer, containsString("Could not verify connection to Collaborator Server"));
            assertThat(answer, containsString("unknown protocol: htp"));
        } finally {
            // Puts back a working URL even if the assertions fail, so later tests do not start
            // from the broken one.
            UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "alice", "alice-pass");
        }
    }
}
