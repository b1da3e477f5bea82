/*
 * Builds a plain-text description of an X.509 certificate for the user, with one labelled line
 * each for subject, issuer, serial number, the two validity bounds and the SHA-256 fingerprint.
 */
package com.welvitro.collaborator.client.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Describes certificates to the user.
 */
public class CertificateUtils {
    private CertificateUtils() {
    }

    /**
     * @return the certificate's subject, issuer, validity and fingerprint, a line each
     */
    public static String getCertificateInformation(X509Certificate certificate) {
        StringBuilder text = new StringBuilder();
        text.append("Subject: ").append(certificate.getSubjectX500Principal().getName()).append('\n');
        text.append("Issuer: ").append(certificate.getIssuerX500Principal().getName()).append('\n');
        // The serial is printed in lowercase hex without padding, so serial 255 shows as ff.
        text.append("Serial number: ").append(certificate.getSerialNumber().toString(16)).append('\n');
        text.append("Valid from: ").append(certificate.getNotBefore()).append('\n');
        text.append("Valid until: ").append(certificate.getNotAfter()).append('\n');
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            text.append("SHA-256 fingerprint: ");
            for (int i = 0; i < digest.length; i++) {
                // Only the first byte is written without a leading colon, so digest bytes 0x0A,
                // 0xFF give 0A:FF.
                text.append(String.format(i == 0 ? "%02X" : ":%02X", digest[i]));
            }
            text.append('\n');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (CertificateEncodingException e) {
            // getEncoded fails before the fingerprint label is appended, so this note stands in
            // for the fingerprint line and the other lines are still returned.
            text.append("(the certificate's encoding could not be read)\n");
        }
        return text.toString();
    }
}
