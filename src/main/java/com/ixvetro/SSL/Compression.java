/*
 * Represents the compression method byte of the SSL handshake; the only method this code accepts
 * is the null one, with value 0.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This enumeration-like class encapsulates the type of compression used in
 * SSL.
 */
final class Compression implements Streamable {

    /**
     * Because the value constructor is private, NULL is the only instance built from a value.
     */
    public static final Compression NULL = new Compression(0);
    private int value;

    private Compression(int v) {
	value = v;
    }

    public Compression(InputStream in) throws IOException {
	input(in);
    }

    public int getValue() {
	return value;
    }

    /**
     * Reading any byte other than 0 throws SSLException, so an instance built from a stream holds
     * 0.
     */
    public void input(InputStream in) throws IOException {
	value = Utils.inputByte(in);
	if (value != NULL.getValue()) {
	    throw new SSLException("Unrecognized compression method");
	}
    }

    /**
     * One byte on the wire, matching the single write in output.
     */
    public int length() {
	return 1;
    }

    public void output(OutputStream out) throws IOException {
	out.write(value);
    }

}
