package com.ixvetro.cert;

import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Streamable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate, parsed by the JDK and kept with its DER encoding, which output writes.
 * Two certificates are equal when their encodings are.
 */
public class X509 extends Certificate implements Streamable {

    private byte[] der;
    private X509Certificate cert;
    private X509 issuer;

    /**
     * Parses a DER-encoded certificate.
     */
    public X509(byte[] der) throws IOException {
        parse(der);
    }

    /**
     * Reads exactly one DER-encoded certificate from the stream.
     */
    public X509(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Reads exactly one DER-encoded certificate from the stream, replacing this one.
     */
    public void input(InputStream in) throws IOException {
        parse(DER.readSequence(in));
    }

    private void parse(byte[] encoding) throws IOException {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoding));
            der = cert.getEncoded();
        } catch (CertificateException e) {
            throw new InvalidInputException(e.toString());
        }
    }

    public void output(OutputStream out) throws IOException {
        out.write(der);
    }

    /**
     * The length of the DER encoding.
     */
    public int length() {
        return der.length;
    }

    /**
     * The subject's public key: an RSAPublicKey for RSA keys, otherwise a PublicKey.
     */
    public PublicKey getPublicKey() {
        java.security.PublicKey k = cert.getPublicKey();
        if (k instanceof java.security.interfaces.RSAPublicKey && k.getAlgorithm().equals("RSA")) {
            java.security.interfaces.RSAPublicKey rk = (java.security.interfaces.RSAPublicKey) k;
            return new RSAPublicKey(rk.getModulus(), rk.getPublicExponent());
        }
        return new PublicKey(k);
    }

    public X500Name getIssuer() {
        return new X500Name(cert.getIssuerX500Principal());
    }

    public X500Name getSubject() {
        return new X500Name(cert.getSubjectX500Principal());
    }

    public Date getNotAfterDate() {
        return cert.getNotAfter();
    }

    /**
     * The SHA-1 hash of the DER encoding (20 bytes), as keytool -list -v shows it.
     */
    public byte[] getFingerprint() {
        try {
            return MessageDigest.getInstance("SHA-1").digest(der);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * The certificate whose key verify checks this one's signature with.
     */
    public void setIssuerCertificate(X509 issuer) {
        this.issuer = issuer;
    }

    /**
     * Checks the signature with the issuer certificate's public key, and the validity dates.
     * Returns false if the signature does not match or the certificate is out of date (then
     * verifyCertDate tells the two apart).
     *
     * @exception AuthenticationException if no issuer is set, or the issuer's key or the
     *            signature algorithm cannot be used
     */
    public boolean verify() throws AuthenticationException {
        if (issuer == null)
            throw new AuthenticationException("No issuer certificate set");
        try {
            cert.verify(issuer.cert.getPublicKey());
        } catch (java.security.SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException(e.toString());
        }
        return verifyCertDate();
    }

    /**
     * Whether now is inside the validity period.
     */
    public boolean verifyCertDate() {
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
    }

    /**
     * Checks sig over data with this certificate's public key, by the signature algorithm algID
     * names (such as AlgID.dsaWithSHA1 or sha1WithRSAEncryption; any signature OID the JDK
     * knows).
     *
     * @exception AuthenticationException if the key is neither RSA nor DSA, or the algorithm
     *            is unknown or does not fit the key
     */
    public boolean verifySignature(byte[] data, byte[] sig, AlgorithmIdentifier algID)
            throws AuthenticationException {
        Signature s = Signature.getInstance(getPublicKey());
        s.setAlgID(algID);
        s.setDocument(data);
        s.setSigBytes(sig);
        return s.verify();
    }

    public boolean equals(Object o) {
        return (o instanceof X509) && Arrays.equals(der, ((X509) o).der);
    }

    public int hashCode() {
        return Arrays.hashCode(der);
    }

    public String toString() {
        return "X509 subject=" + cert.getSubjectX500Principal().getName()
            + ", issuer=" + cert.getIssuerX500Principal().getName()
            + ", valid from " + cert.getNotBefore() + " to " + cert.getNotAfter();
    }
}
