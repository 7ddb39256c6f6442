package com.ixvetro.SSL;

import java.io.IOException;

/**
 * IO Exception during SSL protocol ops.
 * @see AlertException
 */
public class SSLException extends IOException {

    private Alert.Error error;

    /**
     * Creates an exception without description.
     *
     */
    public SSLException() {
    }

    /**
     * Creates an exception described by another exception.
     *
     */
    SSLException(Exception e) {
	super(e.toString());
    }
    /**
     * Creates an exception with specified description.
     *
     */
    public SSLException(String s) {
	super(s);
    }

    SSLException(String s,Alert.Error err) {
	super(s);
	error = err;
    }

    Alert.Error getError() {
	return error;
    }
}
