/*
 * Holds a certificate chain as a Vector of X509 objects, plus an optional private key. It reads
 * and writes the chain as a 24-bit total length followed by each certificate, each prefixed with
 * its own 24-bit length. Index 0 is treated as the end-entity certificate (getBottomCert,
 * getPublicKey) and the last index as the root (rootCA), so list order matters. The PKCS12
 * constructor takes the key pair's chain as given or, if there is none, orders the loose
 * certificates by issuer and subject links. rootCAvalid compares the root's fingerprint with a
 * list of known fingerprints.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.KeyPairPKCS12;
import com.ixvetro.cert.PKCS12;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SSLCertificate holds a certificate chain (and optionally its private key)
 * and reads and writes it as a Certificate handshake message.
 */

public class SSLCertificate extends HandshakeBody
        implements Cloneable, Serializable {

    /**
     * Both the outer list length and each per-certificate length are 3-byte (24-bit) fields.
     */
    private final static int LENGTH_SIZE = 3;
    private final static int CERT_LENGTH_SIZE = 3;

    private static final int handshakeType = HandshakeBody.CERTIFICATE;

    /**
     * These are compared in rootCAvalid(); when null, rootCAvalid() returns false.
     */
    private byte[][] fingerPrints; // optional
    private String hostName; // optional
    private SSLCrypto sslCrypto; // optional

    /**
     * This Vector is public and shared with clones, so changing it through one instance affects
     * the other.
     */
    public Vector certificateList;
    public PrivateKey privateKey;

    public SSLCertificate() {
        certificateList = new Vector();
    }

    /**
     * Constructs an SSLCertificate from a PKCS12 keypair.
     *
     * @param keypair A PKCS12 keypair, which must contain the private key
     *                for the certificate and the certificate itself,
     *                and should also contain the whole certificate chain and the
     *                trusted CA certificate.
     * @exception IOException Thrown if the keypair does not contain a private key,
     *                the certificate, and its certificate chain
     */
    public SSLCertificate(KeyPairPKCS12 keypair) throws IOException {
        certificateList = keypair.getCertificateChain();
        privateKey = keypair.getPrivateKey();

        if (privateKey == null)
            throw new IOException("Private key not found in PKCS#12 key pair.");

        if (certificateList == null) {
            // The cast requires the key pair to be a PKCS12 instance when it has no chain of its
            // own.
            Vector authSafes = ((PKCS12) keypair).getAuthSafes();
            if ((authSafes == null) || (authSafes.size() == 0))
                throw new IOException("Certificate chain not found in PKCS#12 key pair.");
            orderCertificateChain(authSafes);

            if ((certificateList == null) || (certificateList.size() == 0))
                throw new IOException("Certificate chain not found in PKCS#12 key pair.");
        }
    }

    SSLCertificate(String hostName, SSLCrypto sslCrypto, InputStream is) throws IOException {
        this(null, hostName, sslCrypto, is);
    }

    SSLCertificate(byte[][] fingerPrints, SSLCrypto sslCrypto, InputStream is) throws IOException {
        this(fingerPrints, null, sslCrypto, is);
    }

    /**
     * The fields are set before input() parses the stream, so they are in place once construction
     * returns.
     */
    SSLCertificate(byte[][] fingerPrints, String hostName, SSLCrypto sslCrypto, InputStream is) throws IOException {
        this();
        this.fingerPrints = fingerPrints;
        this.hostName = hostName;
        this.sslCrypto = sslCrypto;
        this.input(is);
    }

    public void addCertificate(X509 certificate) {
        // The list is recreated if setCertificateList(null) cleared it.
        if (certificateList == null)
            certificateList = new Vector();

        certificateList.addElement(certificate);
    }

    /**
     * The private key and certificate Vector are shared. The fingerprints outer array is cloned
     * but its byte arrays are shared, and sslCrypto is not copied.
     */
    public Object clone() {
        SSLCertificate c = new SSLCertificate();
        c.privateKey = privateKey;
        c.certificateList = certificateList;

        if (fingerPrints != null)
            c.fingerPrints = fingerPrints.clone();
        if (hostName != null)
            c.hostName = new String(hostName);

        return c;
    }

    public X509 getBottomCert() {
        // Vector.elementAt throws on an empty list.
        return (X509) certificateList.elementAt(0);
    }

    public Vector getCertificateList() {
        return certificateList;
    }

    public int getHandshakeType() {
        return handshakeType;
    }

    public String getHostName() {
        return hostName;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return getBottomCert().getPublicKey();
    }

    /**
     * Each loop counts 3 bytes for the length prefix plus the declared length, then parses one
     * X509 from the stream; the declared length is used only for counting. Example: with total
     * 1006 and two 500-byte certificates, 503 + 503 = 1006 ends the loop. Parse errors are
     * rethrown as SSLException.
     */
    public void input(InputStream is) throws IOException {

        int total = Utils.input24bit(is);
        int len = 0;

        while (total - len > 0) {
            len += CERT_LENGTH_SIZE + Utils.input24bit(is);

            try {
                certificateList.addElement(new X509(is));

            } catch (IOException e) {
                throw new SSLException(e.toString());
            }
        }

    }

    public int length() {
        // Example: two 500-byte certificates give 3 + 503 + 503 = 1009.
        int len = LENGTH_SIZE;
        int vLen = certificateList.size();

        for (int i = 0; i < vLen; i++) {
            len += CERT_LENGTH_SIZE;
            len += ((X509) certificateList.elementAt(i)).length();
        }

        return len;
    }

    private void orderCertificateChain(Vector certsInChain) throws InvalidInputException {

        Hashtable map_issuer2cert = new Hashtable();
        Hashtable map_subj2cert = new Hashtable();
        Vector orderedChain = new Vector();
        Hashtable orderedChain_ht = new Hashtable();

        int certCount = certsInChain.size();

        X509 cert;

        // Self-signed certificates start the chain. All others are indexed by issuer and by
        // subject, and a duplicate key in either index is rejected.
        for (int i = 0; i < certCount; i++) {
            cert = (X509) certsInChain.elementAt(i);

            if (cert.getIssuer().equals(cert.getSubject())) { // self-signed
                orderedChain.addElement(cert);
                orderedChain_ht.put(cert, cert);
            } else {

                if (map_issuer2cert.put(cert.getIssuer(), cert) != null) {
                    throw new InvalidInputException("Multiple certificates with same issuer");
                }

                if (map_subj2cert.put(cert.getSubject(), cert) != null) {
                    throw new InvalidInputException("Multiple certificates with same subject");
                }
            }
        }

        // handle dummy EE certs
        if (orderedChain.size() == 0 && map_issuer2cert.size() > 0) {
            // With no self-signed certificate, the start is whichever key the Hashtable
            // enumeration yields first; that order is unspecified.
            cert = (X509) map_issuer2cert.get(map_issuer2cert.keys().nextElement()); //grab the first certificate
            if (cert != null) {
                orderedChain.addElement(cert);
                orderedChain_ht.put(cert, cert);
            }
        } else {

            if (orderedChain.size() > 1) {
                throw new InvalidInputException("Certificate chain contains more than 1 self-signed cert");
            }
        }


        X509 startCert = null; // starting point of the chain

        X509 childCert, parentCert;

        if (orderedChain.size() == 1) {
            startCert = (X509) orderedChain.elementAt(0);

            parentCert = (X509) map_subj2cert.get(startCert.getIssuer());
            childCert = (X509) map_issuer2cert.get(startCert.getSubject());

            while (parentCert != null) {
                //check for cycle
                if (orderedChain_ht.put(parentCert, parentCert) != null) {
                    throw new InvalidInputException("Certificate chain contains a cycle");
                }
                orderedChain.addElement(parentCert);
                parentCert = (X509) map_subj2cert.get(parentCert.getIssuer());
            }
            while (childCert != null) {
                //check for cycle
                if (orderedChain_ht.put(childCert, childCert) != null) {
                    throw new InvalidInputException("Certificate chain contains a cycle");
                }
                orderedChain.insertElementAt(childCert, 0);
                childCert = (X509) map_issuer2cert.get(childCert.getSubject());
            }

            // Any certificate not linked to the start certificate leaves the count short, and the
            // chain is rejected.
            if (orderedChain.size() != certCount)
                throw new InvalidInputException("Certificate chain cannot be ordered");
        }

        certificateList = orderedChain;
    }

    public void output(OutputStream os) throws IOException {
        // The outer field excludes its own 3 bytes: 1009 - 3 = 1006, which matches the total that
        // input() reads.
        Utils.output24bit(length() - LENGTH_SIZE, os);
        int vLen = certificateList.size();
        X509 cert;

        for (int i = 0; i < vLen; i++) {
            cert = (X509) certificateList.elementAt(i);
            Utils.output24bit(cert.length(), os);
            cert.output(os);
        }
    }

    public X509 rootCA() {
        // The last element is taken as the root; this throws on an empty list.
        return (X509) certificateList.elementAt(certificateList.size() - 1);
    }

    public boolean rootCAvalid() {
        return rootCAvalid(fingerPrints);
    }

    // checks the root CA fingerprint against the given list of known fingerprints
    public boolean rootCAvalid(byte[][] fp) {
        if (fp == null) {
            return false;
        }

        // The first fingerprint that matches returns true.
        byte[] fingerPrint = rootCA().getFingerprint();
        for (int i = 0; i < fp.length; i++) {
            if (Utils.areEqual(fingerPrint, fp[i])) {
                return true;
            }
        }

        return false;
    }

    public void setCertificateList(Vector v) {
        certificateList = v;
    }

    public void setPrivateKey(PrivateKey key) {
        privateKey = key;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        int certLen = certificateList.size();
        sb.append(certLen).append(" certificate(s)").append(certLen > 0 ? ":\n" : "");

        X509 cert;
        for (int i = 0; i < certLen; i++) {
            cert = (X509) certificateList.elementAt(i);
            // Each certificate is listed as the hex of its bytes, then its own string form.
            sb.append(Utils.toHexString(Utils.toBytes(cert))).append("\n");
            sb.append("  ").append(cert).append("\n");
        }
        return sb.toString();
    }
}
