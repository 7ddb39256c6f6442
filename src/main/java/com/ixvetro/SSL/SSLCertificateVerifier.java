package com.ixvetro.SSL;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AuthenticationException;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Subclass this class if you want to override default certificate
 * verification.  verifyCertificate() below returns one of the status
 * codes defined here.
 * <p>
 * The purpose of this class is to verify that a certificate is "trustable".
 * An SSL client can use the verifyCertificate() call to determine if a
 * server certificate is trustable and to take appropriate action.
 */

public class SSLCertificateVerifier {
    /**
     * certificate is okay.
     */
    public final static int OK = 0;

    /**
     * certificate verification failed.
     */
    public final static int BAD = 1;

    /**
     * certificate verification not implemented.
     */
    public final static int UNSUPPORTED = 2;

    /**
     * certificate has been revoked.
     */

    public final static int REVOKED = 3;
    /**
     * certificate has expired.
     */
    public final static int EXPIRED = 4;

    /**
     * unknown failure.
     */
    public final static int UNKNOWN_ERROR = 5;
    protected boolean debug;
    protected PrintWriter debugOut;
    /**
     * require the root CA certificate's fingerprint to be among the known ones:
     */
    private boolean requireKnownCA;

    /**
     * By default the root CA must be among the known fingerprints.
     */
    public SSLCertificateVerifier() {
        this(true);
    }

    public SSLCertificateVerifier(boolean requireKnownCA) {
        this.requireKnownCA = requireKnownCA;
        debugOut = new PrintWriter(System.out, true);
        debug = false;
    }

    public boolean getRequireKnownCA() {
        return requireKnownCA;
    }

    void setDebug(boolean flag) {
        this.debug = flag;
    }

    /**
     * A null stream falls back to System.out. Both writers flush automatically.
     */
    void setDebugOutputStream(OutputStream os) {
        if (os == null)
            debugOut = new PrintWriter(System.out, true);
        else
            debugOut = new PrintWriter(os, true);
    }

    public void setRequireKnownCA(boolean requireKnownCA) {
        this.requireKnownCA = requireKnownCA;
    }

    /**
     * Use this function to verify certificates. Returns EXPIRED if a certificate is not in date,
     * BAD if the certificates are invalid or the required CA is not known, and OK otherwise.
     *
     * @param sslcert SSLCertificate to be verified.
     */
    public int verifyCertificate(SSLCertificate sslcert) {

        // Each certificate is verified against the next one as its issuer. The last one only gets
        // a date check, not a signature check here. The date is checked only after verify() fails,
        // to tell EXPIRED from BAD.
        for (int i = 0; i < sslcert.certificateList.size(); i++) {
            X509 cert = (X509) sslcert.certificateList.elementAt(i);

            try {

                if (i != sslcert.certificateList.size() - 1) { //if not root
                    // This sets the issuer on the certificate objects held in the caller's list.
                    cert.setIssuerCertificate((X509) sslcert.certificateList.elementAt(i + 1));
                    if (!cert.verify()) {
                        if (cert.verifyCertDate() == false) { //check cert expiration date
                            return SSLCertificateVerifier.EXPIRED;
                        } else {
                            if (debug) {
                                debugOut.println("Bad certificate:");
                                Thread.dumpStack();
                            }
                            return SSLCertificateVerifier.BAD;
                        }
                    }
                } else { // verifyCertDate for the root.
                    if (cert.verifyCertDate() == false) { //check cert expiration date
                        return SSLCertificateVerifier.EXPIRED;
                    }
                }

            } catch (AuthenticationException e) {
                if (debug) {
                    debugOut.println("Bad certificate:");
                    Thread.dumpStack();
                }
                return SSLCertificateVerifier.BAD;
            }
        }

        // Uses the fingerprints the SSLCertificate was built with; with none, the result is BAD.
        // An empty list with requireKnownCA off returns OK.
        if (requireKnownCA) {
            if (!sslcert.rootCAvalid()) {
                if (debug) {
                    debugOut.println("Bad certificate:");
                    Thread.dumpStack();
                }
                return SSLCertificateVerifier.BAD;
            }
        }

        return SSLCertificateVerifier.OK;
    }
}
