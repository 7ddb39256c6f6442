package com.ixvetro.crypto;

/**
 * A public key, wrapping a JCA public key.
 */
public class PublicKey implements Key {

    java.security.PublicKey key;

    public PublicKey(java.security.PublicKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    /**
     * The key's algorithm: AlgID.rsaEncryption for RSA keys, AlgID.dsa for DSA keys, otherwise the
     * object identifier found in the key's X.509 encoding.
     */
    public AlgorithmIdentifier getAlgID() {
        String alg = key.getAlgorithm();
        if (alg.equals("RSA"))
            return AlgID.rsaEncryption;
        if (alg.equals("DSA"))
            return AlgID.dsa;
        return new AlgorithmIdentifier(keyOID(key.getEncoded()));
    }

    /**
     * The JCA key, for the Cipher and Signature classes.
     */
    java.security.PublicKey getJCAKey() throws InvalidKeyException {
        return key;
    }

    /**
     * Reads the algorithm OID of a SubjectPublicKeyInfo, which starts
     * SEQUENCE { SEQUENCE { OBJECT IDENTIFIER ...
     */
    private static String keyOID(byte[] spki) {
        int i = 0;
        // step over the two SEQUENCE headers
        for (int k = 0; k < 2; k++)
            i += 2 + ((spki[i + 1] & 0x80) != 0 ? spki[i + 1] & 0x7f : 0);
        int end = i + 2 + spki[i + 1];
        StringBuffer sb = new StringBuffer();
        long v = 0;
        for (int j = i + 2; j < end; j++) {
            v = (v << 7) | (spki[j] & 0x7f);
            if ((spki[j] & 0x80) == 0) {
                // the first value packs the first two arcs as 40 * a + b
                if (sb.length() == 0)
                    sb.append(v < 80 ? v / 40 : 2).append('.').append(v < 80 ? v % 40 : v - 80);
                else
                    sb.append('.').append(v);
                v = 0;
            }
        }
        return sb.toString();
    }
}
