package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

/**
 * The TLS 1.0 MAC, HMAC over the sequence number, type, version, length and content. Also gives
 * the TLS 1.0 PRF.
 */
class MACHashV31 extends MACHash {

    byte[] generateMAC(long seqNum, int type, int length, byte[] content) {
        return hmac(md, writeKey.getBytes(), new byte[][] { header(seqNum, type, version, length), content });
    }

    boolean verifyInputMAC(byte[] mac, long seqNum, int type, int length, byte[] content) {
        return Utils.areEqual(mac, hmac(md, readKey.getBytes(),
                                        new byte[][] { header(seqNum, type, version, length), content }));
    }

    /**
     * HMAC (RFC 2104) with a 64-byte block over the given parts.
     */
    private static byte[] hmac(MessageDigest md, byte[] key, byte[][] data) {
        MACHash h = new MACHash();
        h.md = md;
        if (key.length > 64)
            key = h.hash(new byte[][] { key });
        byte[] ipad = new byte[64];
        byte[] opad = new byte[64];
        for (int i = 0; i < 64; i++) {
            ipad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
            opad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x5c);
        }
        byte[][] inner = new byte[data.length + 1][];
        inner[0] = ipad;
        System.arraycopy(data, 0, inner, 1, data.length);
        return h.hash(new byte[][] { opad, h.hash(inner) });
    }

    /**
     * P_hash(secret, seed) of RFC 2246, length bytes long.
     */
    private static byte[] pHash(MessageDigest md, byte[] secret, byte[] seed, int length) {
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int off = 0; off < length; ) {
            a = hmac(md, secret, new byte[][] { a });
            byte[] block = hmac(md, secret, new byte[][] { a, seed });
            int n = Math.min(block.length, length - off);
            System.arraycopy(block, 0, out, off, n);
            off += n;
        }
        return out;
    }

    /**
     * The TLS 1.0 PRF: P_MD5 over the first half of the secret xor P_SHA-1 over the second half
     * (the halves share the middle byte when the length is odd).
     */
    static byte[] PRF(SymmetricKey secret, byte[] label, byte[] seed, int length, SSLCrypto sslCrypto)
        throws AlgorithmIdentifierException {
        byte[] s = secret.getBytes();
        int half = (s.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(s, 0, s1, 0, half);
        System.arraycopy(s, s.length - half, s2, 0, half);
        byte[] labelSeed = new byte[label.length + seed.length];
        System.arraycopy(label, 0, labelSeed, 0, label.length);
        System.arraycopy(seed, 0, labelSeed, label.length, seed.length);
        byte[] md5 = pHash(sslCrypto.getMessageDigestInstance(AlgID.md5), s1, labelSeed, length);
        byte[] sha = pHash(sslCrypto.getMessageDigestInstance(AlgID.sha_1), s2, labelSeed, length);
        for (int i = 0; i < length; i++)
            md5[i] ^= sha[i];
        return md5;
    }
}
