package com.ixvetro.crypto;

/**
 * A signature could not be made.
 */
public class SignatureException extends Exception {

    public SignatureException(String s) {
        super(s);
    }
}
