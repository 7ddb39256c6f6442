package com.ixvetro.cert;

import com.ixvetro.crypto.PrivateKey;

import java.util.Vector;

/**
 * A private key with its certificate chain, as held in a PKCS#12 file.
 */
public interface KeyPairPKCS12 {

    /**
     * The chain of X509 certificates, leaf first, or null if there is none.
     */
    public Vector<X509> getCertificateChain();

    public PrivateKey getPrivateKey();
}
