package com.ixvetro.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Static helpers for the big-endian encodings used by the protocol messages.
 */
public class Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Reads one byte as 0..255; end of stream throws EOFException.
     */
    public static int inputByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1)
            throw new EOFException("Unexpected end of stream");
        return b;
    }

    /**
     * Reads two bytes, big-endian.
     */
    public static short inputShort(InputStream in) throws IOException {
        int hi = inputByte(in);
        return bytesToShort(hi, inputByte(in));
    }

    /**
     * Reads three bytes, big-endian.
     */
    public static int input24bit(InputStream in) throws IOException {
        int b1 = inputByte(in);
        int b2 = inputByte(in);
        return (b1 << 16) | (b2 << 8) | inputByte(in);
    }

    /**
     * Fills the whole array from the stream; end of stream first throws EOFException.
     */
    public static void inputByteArray(byte[] b, InputStream in) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0)
                throw new EOFException("Unexpected end of stream");
            off += n;
        }
    }

    public static byte[] inputBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        inputByteArray(b, in);
        return b;
    }

    public static void outputShort(int s, OutputStream out) throws IOException {
        out.write(s >> 8);
        out.write(s);
    }

    public static void output24bit(int i, OutputStream out) throws IOException {
        out.write(i >> 16);
        out.write(i >> 8);
        out.write(i);
    }

    public static short bytesToShort(int hi, int lo) {
        return (short) (((hi & 0xff) << 8) | (lo & 0xff));
    }

    public static byte[] wordToBytes(int w) {
        return new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w };
    }

    /**
     * Returns what the object's output method writes.
     */
    public static byte[] toBytes(Streamable s) {
        UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream(s.length());
        try {
            s.output(out);
        } catch (IOException e) {
            throw new InternalError(e.toString());
        }
        return out.toByteArray();
    }

    public static String toHexString(byte[] b) {
        if (b == null)
            return "null";
        StringBuffer sb = new StringBuffer(2 * b.length);
        for (int i = 0; i < b.length; i++)
            sb.append(HEX[(b[i] >> 4) & 15]).append(HEX[b[i] & 15]);
        return sb.toString();
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    public static void setArray(byte[] a, byte v) {
        if (a != null)
            java.util.Arrays.fill(a, v);
    }

    public static void setArray(int[] a, int v) {
        if (a != null)
            java.util.Arrays.fill(a, v);
    }

    /**
     * The unsigned magnitude of a non-negative value, without a sign byte.
     */
    public static byte[] toByteArray(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    /**
     * Length in bytes of the unsigned magnitude: 64 for a 512-bit modulus.
     */
    public static int length(BigInteger v) {
        return (v.bitLength() + 7) / 8;
    }
}
