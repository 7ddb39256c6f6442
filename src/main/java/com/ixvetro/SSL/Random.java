/*
 * Holds the 32-byte hello random. The seeding constructor writes the current time in seconds into
 * the first 4 bytes and fills the other 28 from the given source. The stream constructor and input
 * overwrite all 32 bytes, and the no-argument constructor leaves zeros.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The 32-byte random of a hello message: 4 bytes of gmt_unix_time followed by 28 random bytes.
 */
public class Random implements Streamable {

    private static final int LENGTH = 32;
    private byte[] bytes = new byte[LENGTH];

    public Random() {
    }

    public Random(RandomBitsSource rbs) {
        // The int cast keeps the low 32 bits of the seconds since the epoch.
        System.arraycopy(Utils.wordToBytes((int) (System.currentTimeMillis() / 1000L)), 0, bytes, 0, 4);
        byte[] r = new byte[LENGTH - 4];
        rbs.randomBytes(r);
        System.arraycopy(r, 0, bytes, 4, r.length);
    }

    public Random(InputStream in) throws IOException {
        input(in);
    }

    public void input(InputStream in) throws IOException {
        Utils.inputByteArray(bytes, in);
    }

    public void output(OutputStream out) throws IOException {
        out.write(bytes);
    }

    public int length() {
        return LENGTH;
    }

    public void erase() {
        Utils.setArray(bytes, (byte) 0);
    }

    public String toString() {
        return Utils.toHexString(bytes);
    }
}
