package com.ixvetro.crypto;

/**
 * The cipher of the null cipher suites: encrypt and decrypt return their input.
 */
public class NullCipher extends Cipher {

    public NullCipher() {
    }

    /**
     * Nothing to set up; algID and key may be null.
     */
    public void initialize(AlgorithmIdentifier algID, Key key) {
    }

    public byte[] encrypt(byte[] in) {
        return in;
    }

    public byte[] decrypt(byte[] in) {
        return in;
    }

    public int getBlockSize() {
        return 1;
    }

    public void erase() {
    }

    public String toString() {
        return "NULL";
    }
}
