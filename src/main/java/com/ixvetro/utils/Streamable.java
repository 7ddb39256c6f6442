package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that reads itself from and writes itself to a stream, and knows its encoded length.
 */
public interface Streamable {

    public void input(InputStream in) throws IOException;

    public void output(OutputStream out) throws IOException;

    public int length();
}
