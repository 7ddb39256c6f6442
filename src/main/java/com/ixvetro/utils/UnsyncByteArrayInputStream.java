/*
 * Input stream over a byte array that adds nothing to ByteArrayInputStream.
 */
package com.ixvetro.utils;

import java.io.ByteArrayInputStream;

/**
 * Byte array input stream.
 */
public class UnsyncByteArrayInputStream extends ByteArrayInputStream {

    public UnsyncByteArrayInputStream(byte[] buf) {
        super(buf);
    }
}
