package com.ixvetro.SSL;

/**
 * The input stream ended where another record was expected.
 */
public class NoMoreDataException extends SSLException {

    public NoMoreDataException(String s) {
        super(s);
    }
}
