/*
 * In-memory byte sink; both constructors pass straight to ByteArrayOutputStream, the second with
 * an initial buffer size.
 */
package com.ixvetro.utils;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream.
 */
public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream {

    public UnsyncByteArrayOutputStream() {
        super();
    }

    public UnsyncByteArrayOutputStream(int size) {
        super(size);
    }
}
