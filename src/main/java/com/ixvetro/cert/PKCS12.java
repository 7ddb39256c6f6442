package com.ixvetro.cert;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RSAPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PKCS#12 file (as keytool -storetype PKCS12 makes) loaded through the JDK's KeyStore. Its
 * first private key entry gives the key and the certificate chain.
 */
public class PKCS12 implements KeyPairPKCS12 {

    private PrivateKey privateKey;
    private Vector<X509> chain;
    private final Vector<X509> authSafes = new Vector<X509>();

    /**
     * Loads the file; the password opens both the file and the key.
     *
     * @exception IOException if the file cannot be read, or the password is wrong
     */
    public PKCS12(InputStream in, char[] password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                java.security.cert.Certificate[] certs;
                if (ks.isKeyEntry(alias)) {
                    certs = ks.getCertificateChain(alias);
                    if (privateKey == null) {
                        Key k = ks.getKey(alias, password);
                        if (k instanceof RSAPrivateCrtKey)
                            privateKey = new RSAPrivateKey((RSAPrivateCrtKey) k);
                        else if (k instanceof java.security.PrivateKey)
                            privateKey = new PrivateKey((java.security.PrivateKey) k);
                        if (privateKey != null && certs != null)
                            chain = toX509(certs);
                    }
                } else {
                    certs = new java.security.cert.Certificate[] { ks.getCertificate(alias) };
                }
                if (certs != null) {
                    Vector<X509> v = toX509(certs);
                    for (int i = 0; i < v.size(); i++)
                        if (!authSafes.contains(v.elementAt(i)))
                            authSafes.addElement(v.elementAt(i));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }

    private static Vector<X509> toX509(java.security.cert.Certificate[] certs)
            throws IOException, GeneralSecurityException {
        Vector<X509> v = new Vector<X509>();
        for (int i = 0; i < certs.length; i++)
            v.addElement(new X509(certs[i].getEncoded()));
        return v;
    }

    /**
     * The chain of the first key entry, leaf first, or null if the file links none to it.
     */
    public Vector<X509> getCertificateChain() {
        return chain;
    }

    /**
     * The first private key: an RSAPrivateKey for RSA keys, otherwise a PrivateKey; null if
     * there is none.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Every certificate in the file, once each.
     */
    public Vector<X509> getAuthSafes() {
        return authSafes;
    }
}
