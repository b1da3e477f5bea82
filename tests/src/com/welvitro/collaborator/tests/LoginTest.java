/*
 * Exercises login through Collaborator.jsonLogin and testClientConnection, answering the dialogs
 * those calls raise with DialogCatchers armed before each call. The first test clears the stored
 * and cached login tickets and expects one password prompt. It then expects a second login to
 * reuse the saved ticket without prompting. The second test refuses an HTTPS certificate, expects
 * the connection to fail, and then accepts the certificate so the same call succeeds.
 */
package com.welvitro.collaborator.tests;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.preferences.PrefsHelper;

import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * J9: the password prompt and the login ticket; untrusted server certificates.
 */
public class LoginTest {
    /**
     * Can be overridden by system property; the certificate check below expects the subject of
     * this loopback host.
     */
    private static final String HTTPS_URL = System.getProperty("reviewserver.https.url", "https://127.0.0.1:18812/");

    @Test
    public void asksForTheMissingPasswordThenLogsInWithTheKeptTicket() throws Exception {
        // A null password removes the stored one, which is what makes jsonLogin prompt.
        UiTestUtils.setServerPrefs(UiTestUtils.SERVER_URL, "carol", null);
        ConfigUtils.saveLoginTicketId(null);
        Product.current.setCachedLoginTicketId(null);
        UiTestUtils.DialogCatcher prompt = new UiTestUtils.DialogCatcher("Enter Password", shell -> {
            UiTestUtils.find(shell, Text.class).setText("carol-pass");
            UiTestUtils.press(shell, "OK");
        });
        Collaborator.jsonLogin();
        assertThat(prompt.await(), containsString("Password for carol"));
        assertNotNull(ConfigUtils.getLoginTicketId());

        // Only the in-memory ticket is cleared and the saved one is kept, so the next login has to
        // use the saved ticket instead of prompting.
        Product.current.setCachedLoginTicketId(null);
        UiTestUtils.DialogCatcher noPrompt = new UiTestUtils.DialogCatcher("Enter Password");
        Collaborator.jsonLogin();
        // stop() ends the polling and returns true only if a matching dialog appeared, which would
        // mean the saved ticket was not used.
        assertFalse("asked for the password again", noPrompt.stop());
    }

    @Test
    public void untrustedCertificateIsShownAndRefusingItStopsTheLogin() throws Exception {
        UiTestUtils.setServerPrefs(HTTPS_URL, "alice", "alice-pass");
        UiTestUtils.DialogCatcher refuse = new UiTestUtils.DialogCatcher("Confirm SSL Certificate",
                shell -> UiTestUtils.press(shell, "No"));
        try {
            Collaborator.testClientConnection(PrefsHelper.getPrefs());
            fail("login went on with a refused certificate");
        } catch (CollabClientRuntimeException e) {
            assertThat(e.getMessage(), containsString("Could not connect"));
        }
        // The catcher already answered the dialog during the call above, so await here only
        // confirms that it showed and returns its text.
        assertThat(refuse.await(), containsString("Subject: CN=127.0.0.1"));

        UiTestUtils.DialogCatcher accept = new UiTestUtils.DialogCatcher("Confirm SSL Certificate",
                shell -> UiTestUtils.press(shell, "Yes"));
        // The same connection with the certificate accepted must return without throwing.
        Collaborator.testClientConnection(PrefsHelper.getPrefs());
        accept.await();
    }
}
