package com.ixvetro.crypto;

/**
 * A signature or certificate could not be checked.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String s) {
        super(s);
    }
}
