/*
 * Carries application-layer bytes as a message of type 23. Received data is read from the stream
 * in full, and outgoing data is written exactly as held, with no length prefix of its own.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ApplicationData extends Message {
    private static final int type = 23;
    private byte[] data;

    public ApplicationData(InputStream stream)
	throws IOException
    {
        // The buffer is sized from available(), so only the bytes the stream reports as already
        // readable become this message's payload.
        this.data = new byte[stream.available()];
	input(stream);
    }

    public ApplicationData(byte[] data) {
        this.data = data;
    }

    public byte[] getData(){
        return data;
    }

    public int getType(){
	return type;
    }

    public void input(InputStream stream)
	throws IOException
    {
	Utils.inputByteArray(data, stream);
    }

    public int length() {
	return data.length;
    }

    public void output(OutputStream stream)
	throws IOException
    {
        stream.write(data);
    }

    public String toString() {
	return "Application data: " + new String(data);
    }
}
