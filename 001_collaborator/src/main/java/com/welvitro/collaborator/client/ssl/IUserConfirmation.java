package com.welvitro.collaborator.client.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Asks the user whether to trust a certificate chain the JVM does not trust.
 */
public interface IUserConfirmation {
    /**
     * @return whether to trust the chain from now on without asking again
     * @throws CertificateException when the user refuses the chain
     */
    boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException;
}
