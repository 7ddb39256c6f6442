package com.ixvetro.crypto;

/**
 * A block cipher in CBC mode together with its initialization vector.
 */
public class CBCAlgorithmIdentifier extends AlgorithmIdentifier {

    private final byte[] iv;

    public CBCAlgorithmIdentifier(String oid, byte[] iv) {
        super(oid);
        this.iv = iv;
    }

    public byte[] getIV() {
        return iv;
    }
}
