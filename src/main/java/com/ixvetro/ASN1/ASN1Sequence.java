/*
 * Writes the DER header of a SEQUENCE, the tag byte followed by a length, for content that the
 * caller writes separately.
 */
package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DER header (tag 0x30 and length) of a SEQUENCE.
 */
public class ASN1Sequence implements Streamable {

    private int contentLength;

    private ASN1Sequence(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Returns the header of a SEQUENCE with len content bytes.
     */
    public static ASN1Sequence makeHeader(int len) {
        return new ASN1Sequence(len);
    }

    public void input(InputStream in) throws IOException {
        throw new IOException("ASN1Sequence header is output only");
    }

    /**
     * Counts the tag and one length byte, plus one byte per significant byte of the length when
     * the length needs the long form. For example, 300 content bytes give 4: tag, 0x82, 0x01,
     * 0x2C.
     */
    public int length() {
        int n = 2;
        if (contentLength > 127)
            for (int l = contentLength; l > 0; l >>= 8)
                n++;
        return n;
    }

    public void output(OutputStream out) throws IOException {
        out.write(0x30);
        int n = length() - 2;
        if (n == 0) {
            out.write(contentLength);
        } else {
            // The long form sets the high bit with the count of length bytes, then writes them
            // most significant first; write(int) keeps only the low 8 bits of each shift.
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(contentLength >> (8 * i));
        }
    }
}
