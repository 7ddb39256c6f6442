/*
 * Represents a protocol version as a major/minor pair that streams as exactly two bytes, major
 * first. Equality and hashing compare both numbers, so a version read from the wire equals the
 * matching constant. The boolean constructor copies the numbers of the highest allowed constant.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The protocol version carried in hellos and record headers: one major and one minor byte.
 */
public class ProtocolVersion implements Streamable {

    public static final ProtocolVersion SSL2 = new ProtocolVersion(0, 2);
    public static final ProtocolVersion SSL3 = new ProtocolVersion(3, 0);
    public static final ProtocolVersion TLS1 = new ProtocolVersion(3, 1);

    private int major;
    private int minor;

    public ProtocolVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public ProtocolVersion(InputStream in) throws IOException {
        input(in);
    }

    /**
     * The highest of the allowed versions.
     * @exception SSLException if no version is allowed.
     */
    public ProtocolVersion(boolean allowSSL2, boolean allowSSL3, boolean allowTLS1)
        throws SSLException {
        // Preference runs TLS1, then SSL3, then SSL2: with allowTLS1 false and both others true
        // the result is 3.0.
        ProtocolVersion v = allowTLS1 ? TLS1 : allowSSL3 ? SSL3 : allowSSL2 ? SSL2 : null;
        if (v == null)
            throw new SSLException("No protocol version allowed");
        major = v.major;
        minor = v.minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Reads major then minor, the order output writes them.
     */
    public void input(InputStream in) throws IOException {
        major = Utils.inputByte(in);
        minor = Utils.inputByte(in);
    }

    public void output(OutputStream out) throws IOException {
        out.write(major);
        out.write(minor);
    }

    public int length() {
        return 2;
    }

    public boolean equals(Object o) {
        return o instanceof ProtocolVersion && ((ProtocolVersion) o).major == major
            && ((ProtocolVersion) o).minor == minor;
    }

    public int hashCode() {
        // Puts major in the high byte: TLS1 (3,1) gives 0x0301, which is 769.
        return (major << 8) | minor;
    }

    public String toString() {
        return major + "." + minor;
    }
}
