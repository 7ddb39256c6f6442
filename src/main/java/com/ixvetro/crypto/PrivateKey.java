package com.ixvetro.crypto;

/**
 * A private key, wrapping a JCA private key.
 */
public class PrivateKey implements Key {

    final java.security.PrivateKey key;

    public PrivateKey(java.security.PrivateKey key) {
        this.key = key;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }
}
