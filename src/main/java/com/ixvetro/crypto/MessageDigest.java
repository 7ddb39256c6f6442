package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * An MD5 or SHA-1 digest. computeCurrent leaves the result in digestBits (a new array each time)
 * and resets the digest for the next use.
 */
public class MessageDigest {

    /**
     * The result of the last computeCurrent.
     */
    public byte[] digestBits;

    private final java.security.MessageDigest md;

    private MessageDigest(java.security.MessageDigest md) {
        this.md = md;
    }

    /**
     * A digest for AlgID.md5 or AlgID.sha_1.
     */
    public static MessageDigest getInstance(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
        String name;
        if (algID.getOID().equals(AlgID.md5.getOID()))
            name = "MD5";
        else if (algID.getOID().equals(AlgID.sha_1.getOID()))
            name = "SHA-1";
        else
            throw new AlgorithmIdentifierException("Unknown digest algorithm " + algID);
        try {
            return new MessageDigest(java.security.MessageDigest.getInstance(name));
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmIdentifierException(e.toString());
        }
    }

    /**
     * Starts a new digest, dropping any data given so far.
     */
    public void init() {
        md.reset();
    }

    public void update(byte[] b) {
        md.update(b);
    }

    public void update(byte b) {
        md.update(b);
    }

    public void computeCurrent() {
        digestBits = md.digest();
    }
}
