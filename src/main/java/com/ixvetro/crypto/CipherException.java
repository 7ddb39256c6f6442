package com.ixvetro.crypto;

/**
 * An encryption or decryption failed.
 */
public class CipherException extends Exception {

    public CipherException(String s) {
        super(s);
    }
}
