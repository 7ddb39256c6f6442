package com.ixvetro.SSL;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte-array stream that add() can extend. While recording is on, every byte read is also copied
 * into os. When the buffer runs dry, the record layer is asked to receive a handshake message.
 */
class SSLByteArrayInputStream extends InputStream {

    /**
     * The <code>byte</code> array containing the bytes to stream over.
     */
    protected byte buf[];

    /**
     * The current position within the byte array.
     */
    protected int pos;

    /**
     * The current mark position. Initially set to 0 or the <code>offset</code> parameter
     * within the constructor.
     */
    protected int mark;

    /**
     * The index one past the last byte available in the byte array
     * <code>buf</code>.
     */
    protected int count;
    private boolean isClosed;
    private UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream();
    private boolean rec = false;
    private Record record;

    /**
     * Constructs a new <code>SSLByteArrayInputStream</code> on the byte array <code>buf</code>.
     *
     * @param bufArg the byte array to stream over
     */
    public SSLByteArrayInputStream(byte bufArg[]) {
        this.buf = bufArg;
        this.pos = 0;
        this.mark = 0;
        this.count = bufArg.length;
    }

    /**
     * Constructs a new <code>SSLByteArrayInputStream</code> on the byte array <code>buf</code> with the
     * indicated <code>offset</code> and <code>length</code>. The
     * <code>offset</code> is the initial position in <code>buf</code> and
     * <code>length</code> is the number of bytes available from the stream.
     *
     * @param buf    the byte array to stream over
     * @param offset the initial position in <code>buf</code>
     * @param length the number of bytes available
     */
    public SSLByteArrayInputStream(byte buf[], int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        this.mark = offset;
        // count is clamped to the array end, so offset plus length may run past the array without
        // error.
        this.count = Math.min(offset + length, buf.length);
    }

    /**
     * Drops the bytes already read and appends b. Example: count 10, pos 7, b of 5 bytes gives an
     * 8-byte buffer with the old bytes 7..9 at 0..2 and pos 0.
     */
    public void add(byte[] b) {

        byte[] oldBuf = buf;
        buf = new byte[count - pos + b.length];

        System.arraycopy(oldBuf, pos, buf, 0, count - pos);
        System.arraycopy(b, 0, buf, count - pos, b.length);

        pos = 0;
        count = buf.length;
    }

    private void assertOpen() throws IOException {
        if (isClosed) {
            throw new IOException("input stream closed");
        }
    }

    public int available() throws IOException {
        assertOpen();
        return count - pos;
    }

    public void close() throws IOException {
        isClosed = true;
    } // close()

    /**
     * setRecordLayer() must have been called first. Only a handshake-type record triggers
     * receiveMessage().
     */
    void computeIS() throws IOException {
        if (record.isHandshakeType())
            record.receiveMessage();
    } // computeIS()

    public byte[] getOSBuffer() {
        return os.toByteArray();
    }

    /**
     * Returns the recorded bytes, empties the record and turns recording off.
     */
    public byte[] getOSBufferAndReset() throws IOException {
        byte[] r = os.toByteArray();
        this.resetOS();
        rec = false;
        return r;
    }

    public boolean getRecordOS() {
        return rec;
    }

    /**
     * Set the current marked position in the stream. <code>readAheadLimit</code> is ignored for <code>SSLByteArrayInputStream</code>.
     * Setting the mark position in a <code>SSLByteArrayInputStream</code> has no effect on the
     * <code>available()</code> result.
     *
     * @param readAheadLimit Unused in <code>SSLByteArrayInputStream</code>
     */
    public void mark(int readAheadLimit) {
        mark = pos;
    }

    /**
     * Returns true if <code>mark()</code> and <code>reset()</code> are supported by the <code>SSLByteArrayInputStream</code>.
     * Of course they always are.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Returns the next byte in the stream or -1 if the end of the stream has been reached.
     */
    public int read() throws IOException {
        assertOpen();

        // A refill is tried only while recording and only when nothing is left. If the buffer is
        // still empty afterwards, -1 is returned.
        if (rec && count - pos == 0) {
            computeIS();
        }
        int i = pos < count ? buf[pos++] & 0xff : -1;

        // Only real bytes are recorded, never the -1 end marker.
        if (rec && i != -1) {
            os.write(i);
        }

        return i;
    } // read()

    /**
     * Reads a sub-array of bytes into <code>buffer</code> starting at <code>offset</code>. At most
     * <code>length</code> bytes will be read from the source byte array <code>buf</code>. Returns -1 at the
     * end of the stream, 0 if <code>length</code> is 0, otherwise the number of bytes read.
     *
     * @param buffer the <code>byte</code> array to write bytes to
     * @param offset the initial position which data is written
     * @param length the maximum number of bytes to read
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        assertOpen();

        // The refill runs before the arguments are checked, so it can happen even when the call
        // then throws.
        if (rec && count - pos == 0) {
            computeIS();
        }

        if (buffer == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length) {
            throw new IndexOutOfBoundsException();
        }

        if (pos >= count) {
            return -1;
        }
        // Clamps to what is left. Example: pos 5, count 8, length 10 copies 3 bytes.
        if (pos + length > count) {
            length = count - pos;
        }
        // With data remaining, a request for 0 bytes returns 0, not -1.
        if (length <= 0) {
            return 0;
        }

        System.arraycopy(buf, pos, buffer, offset, length);

        if (rec) {
            os.write(buf, pos, length);
        }

        pos += length;
        return length;
    }

    /**
     * Resets the current position in this <code>SSLByteArrayInputStream</code> to the
     * mark position. The number of bytes available in this stream will
     * be affected by the reset.
     */
    public void reset() throws IOException {
        assertOpen();
        pos = mark;
    }

    /**
     * Replaces the whole content and clears the recorded bytes. mark is left as it was.
     */
    public void reset(byte[] b) throws IOException {
        buf = b;
        pos = 0;
        count = buf.length;
        resetOS();
    } // reset()

    public void resetOS() throws IOException {
        assertOpen();
        os.reset();
    }

    public void setRecordLayer(Record rl) {
        record = rl;
    }

    public void setRecordOS(boolean b) {
        rec = b;
    }

    /**
     * Skips <code>n</code> bytes in the input stream. Subsequent calls to read will not return these bytes unless
     * reset() is used. This method will return the actual number of bytes skipped which may be less
     * than the number specified if the requested number of bytes would cause the new position to be
     * greater than the total number of bytes available from the input <code>byte</code> array.
     *
     * @param n the number of bytes to be skipped
     */
    public long skip(long n) throws IOException {
        assertOpen();

        // Skipped bytes are not recorded. A negative n skips nothing and returns 0.
        if (pos + n > count) {
            n = count - pos;
        }
        if (n <= 0) {
            return 0;
        }

        pos += n;
        return n;
    }
} // class
