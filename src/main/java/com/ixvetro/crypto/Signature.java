package com.ixvetro.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * Makes or checks an RSA or DSA signature with the JCA.
 * <p>
 * setHash gives a value that is already hashed: for RSA keys the 36 bytes of MD5 and SHA-1,
 * signed with PKCS#1 type 1 padding and no DigestInfo ("NONEwithRSA"); for DSA keys the 20 bytes
 * of SHA-1 ("NONEwithDSA"). setAlgID and setDocument instead hash and sign the whole document
 * with the signature algorithm the identifier names, such as AlgID.dsaWithSHA1 (any signature
 * OID the JDK knows). Whichever of setHash and setDocument was called last counts.
 */
public class Signature {

    private java.security.PrivateKey privateKey;
    private PublicKey publicKey;
    private String keyAlgorithm;
    private AlgorithmIdentifier algID;
    private byte[] hash;
    private byte[] document;
    private byte[] sigBytes;
    private RandomBitsSource rbs;

    private Signature() {
    }

    /**
     * A signature to make with an RSA or DSA private key.
     */
    public static Signature getInstance(PrivateKey key) throws SignatureException {
        String alg = key.getAlgorithm();
        if (!alg.equals("RSA") && !alg.equals("DSA"))
            throw new SignatureException("Unsupported key algorithm " + alg);
        Signature s = new Signature();
        s.privateKey = key.key;
        s.keyAlgorithm = alg;
        return s;
    }

    /**
     * A signature to check with an RSA or DSA public key.
     */
    public static Signature getInstance(PublicKey key) throws AuthenticationException {
        String alg = key.getAlgorithm();
        if (!alg.equals("RSA") && !alg.equals("DSA"))
            throw new AuthenticationException("Unsupported key algorithm " + alg);
        Signature s = new Signature();
        s.publicKey = key;
        s.keyAlgorithm = alg;
        return s;
    }

    /**
     * A signature with the given signature algorithm and no key; it can neither sign nor verify,
     * as there is no way to give it a key.
     */
    public static Signature getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        try {
            java.security.Signature.getInstance(algID.getOID());
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmIdentifierException("Unknown signature algorithm " + algID);
        }
        Signature s = new Signature();
        s.algID = algID;
        return s;
    }

    /**
     * AlgID.rsaEncryption for an RSA key, AlgID.dsaWithSHA1 for a DSA key, null without a key.
     */
    public AlgorithmIdentifier getDigestEncryptionAlgID() {
        if ("RSA".equals(keyAlgorithm))
            return AlgID.rsaEncryption;
        if ("DSA".equals(keyAlgorithm))
            return AlgID.dsaWithSHA1;
        return null;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
        this.document = null;
    }

    public void setAlgID(AlgorithmIdentifier algID) {
        this.algID = algID;
    }

    public void setDocument(byte[] document) {
        this.document = document;
        this.hash = null;
    }

    public void setSigBytes(byte[] sigBytes) {
        this.sigBytes = sigBytes;
    }

    /**
     * The source of randomness for DSA signing; null means the default source.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
        this.rbs = rbs;
    }

    public byte[] sign() throws SignatureException {
        if (privateKey == null)
            throw new SignatureException("No private key");
        try {
            java.security.Signature s = jcaSignature();
            s.initSign(privateKey, RandomBitsSource.secureRandom(rbs));
            s.update(hash != null ? hash : document);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e.toString());
        }
    }

    /**
     * Checks the signature bytes against the hash or document. A signature that does not match,
     * or is malformed, gives false.
     */
    public boolean verify() throws AuthenticationException {
        if (publicKey == null)
            throw new AuthenticationException("No public key");
        if (sigBytes == null)
            throw new AuthenticationException("No signature bytes");
        try {
            java.security.Signature s = jcaSignature();
            s.initVerify(publicKey.getJCAKey());
            s.update(hash != null ? hash : document);
            return s.verify(sigBytes);
        } catch (java.security.SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException(e.toString());
        } catch (InvalidKeyException e) {
            throw new AuthenticationException(e.toString());
        }
    }

    /**
     * The JCA signature for a hash (by key algorithm) or for a document (by algID).
     */
    private java.security.Signature jcaSignature() throws GeneralSecurityException {
        if (hash != null)
            return java.security.Signature.getInstance("NONEwith" + keyAlgorithm);
        if (document == null)
            throw new GeneralSecurityException("No hash or document set");
        if (algID == null)
            throw new GeneralSecurityException("No signature algorithm set");
        return java.security.Signature.getInstance(algID.getOID());
    }
}
