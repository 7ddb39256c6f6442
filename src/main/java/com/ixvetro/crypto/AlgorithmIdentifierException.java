package com.ixvetro.crypto;

/**
 * An algorithm identifier names an algorithm that is unknown or cannot be used.
 */
public class AlgorithmIdentifierException extends Exception {

    public AlgorithmIdentifierException(String s) {
        super(s);
    }
}
