package com.ixvetro.crypto;

/**
 * A key cannot be used with the algorithm it was given to.
 */
public class InvalidKeyException extends Exception {

    public InvalidKeyException(String s) {
        super(s);
    }
}
