package com.ixvetro.crypto;

/**
 * RC2 in CBC mode with its initialization vector and its effective key size in bits. An
 * effective size of 0 means the key's own length in bits.
 */
public class RC2AlgorithmIdentifier extends CBCAlgorithmIdentifier {

    private final int effectiveKeyBits;

    public RC2AlgorithmIdentifier(byte[] iv, int effectiveKeyBits) {
        super(AlgID.RC2_CBC.getOID(), iv);
        this.effectiveKeyBits = effectiveKeyBits;
    }

    public int getEffectiveKeyBits() {
        return effectiveKeyBits;
    }
}
