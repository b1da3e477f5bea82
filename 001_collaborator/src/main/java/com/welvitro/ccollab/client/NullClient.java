package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The client interface used when no program registered one: it can ask nobody, so prompts are
 * cancelled and untrusted certificates refused.
 */
public class NullClient implements ICollabClientInterface {
    private IGlobalOptions options;

    public void setOptions(IGlobalOptions options) {
        this.options = options;
    }

    public IGlobalOptions getOptions() {
        return options;
    }

    public String askUserPassword(String prompt) {
        // An unchecked cancellation, so a login that needs a password ends as if the user had
        // cancelled.
        throw new OperationCanceledException("No password is stored and nobody can be asked for it");
    }

    public void handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo) {
    }

    public boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException {
        // Refuses every chain it is asked about, using the caller's message.
        throw new CertificateException(message);
    }

    public void logInfo(String message) {
    }
}
