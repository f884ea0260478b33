/*
 * Inspects X.509 certificates: main loads one PEM file and logs its key usage and extended key
 * usage, while the static helpers classify a certificate by its key usage bits or its current
 * validity period.
 */
package cz.i.rzp.signjrf.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class TestCert {
    public static void main(String[] args) throws Exception {
        // Load the certificate
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert;
        try (InputStream inStream = new FileInputStream("E:\\tmp\\tmp.pem")) {
            cert = (X509Certificate) cf.generateCertificate(inStream);
        }

        // Extract the KeyUsage field
        if (null != cert.getKeyUsage()) {
            // Bits 0 and 1 of KeyUsage are digitalSignature and nonRepudiation; they are joined
            // with no separator, so true and false print as truefalse.
            Log.log.info("digitalSignature : " + cert.getKeyUsage()[0] + cert.getKeyUsage()[1]);
        } else {
            Log.log.info("digitalSignature : false");
        }

        Log.log.info(String.valueOf(cert.getExtendedKeyUsage()));
    }

    /**
     * Returns true when either digitalSignature or nonRepudiation is set; a certificate without a
     * KeyUsage extension yields false.
     */
    public static boolean isSignCert(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        if (null == keyUsage) {
            return false;
        }
        return keyUsage[0] || keyUsage[1];
    }

    public static boolean isKeyUsageDigitalSignature(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        if (null == keyUsage) {
            return false;
        }
        return keyUsage[0];
    }

    /**
     * Checks against the current time; an expired or not-yet-valid certificate returns false
     * instead of throwing.
     */
    public static boolean isValid(X509Certificate cert) {
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException ex) {
            return false;
        } catch (CertificateNotYetValidException ex) {
            return false;
        }
        return true;
    }
}
