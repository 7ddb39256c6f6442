package com.ixvetro.crypto;

/**
 * A key of any kind: public, private or symmetric.
 */
public interface Key {

    /**
     * The algorithm name of the key, such as "RSA" or "DSA".
     */
    public String getAlgorithm();
}
