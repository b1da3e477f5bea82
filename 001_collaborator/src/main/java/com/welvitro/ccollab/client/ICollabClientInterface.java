package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * What the client library asks of the program that hosts it: prompts, confirmations and logging.
 */
public interface ICollabClientInterface {
    void setOptions(IGlobalOptions options);

    IGlobalOptions getOptions();

    String askUserPassword(String prompt);

    void handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo);

    /**
     * @return whether the chain is to be trusted from now on without asking
     * @throws CertificateException when the user refuses the chain
     */
    boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException;

    void logInfo(String message);
}
