package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

/**
 * The record MAC of a cipher spec. This class itself is the absence of a MAC (hash 0): its MAC
 * is empty and every received MAC is accepted. MACHashV3 is the SSL 3.0 MAC and MACHashV31 the
 * TLS 1.0 HMAC.
 */
class MACHash {

    protected MessageDigest md;
    protected SymmetricKey readKey;
    protected SymmetricKey writeKey;
    protected ProtocolVersion version;
    protected int hashSize;

    /**
     * Returns the MAC for the hash (0 none, 1 MD5, 2 SHA-1) under the protocol version.
     */
    static MACHash getInstance(int hashAlgID, ProtocolVersion version, SSLCrypto sslCrypto)
        throws AlgorithmIdentifierException {
        if (hashAlgID == 0)
            return new MACHash();
        if (hashAlgID != 1 && hashAlgID != 2)
            throw new AlgorithmIdentifierException("Unknown MAC hash " + hashAlgID);
        MACHash h = version.equals(ProtocolVersion.TLS1) ? new MACHashV31() : new MACHashV3();
        h.md = sslCrypto.getMessageDigestInstance(hashAlgID == 1 ? AlgID.md5 : AlgID.sha_1);
        h.version = version;
        h.hashSize = hashAlgID == 1 ? 16 : 20;
        return h;
    }

    void setReadKey(SymmetricKey key) {
        readKey = key;
    }

    void setWriteKey(SymmetricKey key) {
        writeKey = key;
    }

    byte[] generateMAC(long seqNum, int type, int length, byte[] content) {
        return null;
    }

    boolean verifyInputMAC(byte[] mac, long seqNum, int type, int length, byte[] content) {
        return true;
    }

    int getHashSize() {
        return hashSize;
    }

    void erase() {
        if (readKey != null)
            readKey.erase();
        if (writeKey != null)
            writeKey.erase();
    }

    /**
     * Hashes the given parts in order and returns the digest.
     */
    protected byte[] hash(byte[][] parts) {
        md.init();
        for (int i = 0; i < parts.length; i++)
            md.update(parts[i]);
        md.computeCurrent();
        return md.digestBits.clone();
    }

    /**
     * The 8-byte sequence number, the type byte and, when a version is given, the version, then
     * the 2-byte length: the MAC input that precedes the content.
     */
    protected static byte[] header(long seqNum, int type, ProtocolVersion v, int length) {
        byte[] h = new byte[v == null ? 11 : 13];
        System.arraycopy(Utils.wordToBytes((int) (seqNum >> 32)), 0, h, 0, 4);
        System.arraycopy(Utils.wordToBytes((int) seqNum), 0, h, 4, 4);
        h[8] = (byte) type;
        if (v != null) {
            h[9] = (byte) v.getMajor();
            h[10] = (byte) v.getMinor();
        }
        h[h.length - 2] = (byte) (length >> 8);
        h[h.length - 1] = (byte) length;
        return h;
    }

    public String toString() {
        return hashSize == 0 ? "no MAC" : getClass().getSimpleName() + (hashSize == 16 ? " MD5" : " SHA-1");
    }
}
