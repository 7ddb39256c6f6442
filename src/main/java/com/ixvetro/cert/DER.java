package com.ixvetro.cert;

import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one DER SEQUENCE from a stream, taking exactly its bytes and no more.
 */
class DER {

    /**
     * Returns the whole encoding: tag, length bytes and content. Lengths take at most three
     * bytes, as everything SSL carries fits in 24 bits.
     */
    static byte[] readSequence(InputStream in) throws IOException {
        int tag = Utils.inputByte(in);
        if (tag != 0x30)
            throw new InvalidInputException("Expected a DER SEQUENCE, found tag " + tag);
        UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
        out.write(tag);
        int first = Utils.inputByte(in);
        out.write(first);
        int len = first;
        if ((first & 0x80) != 0) {
            int n = first & 0x7f;
            if (n == 0 || n > 3)
                throw new InvalidInputException("Unsupported DER length");
            len = 0;
            for (int i = 0; i < n; i++) {
                int b = Utils.inputByte(in);
                out.write(b);
                len = (len << 8) | b;
            }
        }
        out.write(Utils.inputBytes(in, len));
        return out.toByteArray();
    }
}
