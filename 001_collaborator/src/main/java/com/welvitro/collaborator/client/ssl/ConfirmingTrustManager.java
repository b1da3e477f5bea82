package com.welvitro.collaborator.client.ssl;

import com.welvitro.beans.ConfigUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * Trusts what the JVM trusts; a server certificate chain it does not trust is shown to the user,
 * who may accept it for this session or, ticking "don't ask again" while the options allow
 * overwriting the trust store, for good (kept in the client configuration by its fingerprint). A
 * refused chain stops the connection.
 */
public class ConfirmingTrustManager implements X509TrustManager {
    private static final String TRUSTED_KEY = "trusted-certificates";
    /**
     * This set is shared by every instance and connection for as long as the JVM runs. Access is
     * guarded by synchronizing on the set itself.
     */
    private static final Set<String> SESSION_TRUSTED = new HashSet<String>();

    private final X509TrustManager defaultTrustManager;
    private final IUserConfirmation confirmation;
    private final boolean overwriteTrustStore;

    private ConfirmingTrustManager(IUserConfirmation confirmation, boolean overwriteTrustStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store initializes the factory with the JVM's default trusted certificates.
        factory.init((KeyStore) null);
        this.defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        this.confirmation = confirmation;
        this.overwriteTrustStore = overwriteTrustStore;
    }

    /**
     * @param overwriteTrustStore whether an accepted certificate may be kept for good
     * @return a socket factory for HTTPS connections that asks the given user about untrusted
     *         certificates
     */
    public static SSLSocketFactory createSocketFactory(IUserConfirmation confirmation, boolean overwriteTrustStore) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new ConfirmingTrustManager(confirmation, overwriteTrustStore) }, null);
        return context.getSocketFactory();
    }

    private static String fingerprint(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The result is lower-case hex with no separators, 64 characters in all. This is
                // the form kept in the configuration, unlike the colon-separated display in
                // CertificateUtils.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    private static Set<String> savedFingerprints() {
        // The configuration holds the fingerprints separated by commas, and a missing value gives
        // an empty set. A fresh set is built on each call, so callers may add to it.
        return new HashSet<String>(Arrays.asList(StringUtils.split(StringUtils.defaultString(ConfigUtils.getConfig(TRUSTED_KEY)), ',')));
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException untrusted) {
            // Only the first certificate of the chain, the server's own, identifies an accepted
            // chain.
            String fingerprint = fingerprint(chain[0]);
            // The lock is held across the prompt. Concurrent connections to the same server then
            // ask the user only once, and a later caller finds the fingerprint already added.
            synchronized (SESSION_TRUSTED) {
                if (SESSION_TRUSTED.contains(fingerprint) || savedFingerprints().contains(fingerprint)) {
                    return;
                }
                // Throws CertificateException when the user refuses the chain.
                boolean forGood = confirmation.confirmCertificateChain(chain, untrusted.getMessage());
                // This is reached only after the user accepted. From here on this JVM no longer
                // asks about this certificate.
                SESSION_TRUSTED.add(fingerprint);
                if (forGood && overwriteTrustStore) {
                    // The stored value is re-read and written back whole, as the joined set.
                    Set<String> saved = savedFingerprints();
                    saved.add(fingerprint);
                    ConfigUtils.saveConfig(TRUSTED_KEY, StringUtils.join(saved, ','));
                }
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
