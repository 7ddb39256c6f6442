package com.ixvetro.SSL;

import java.io.OutputStream;

/**
 * The output stream of an SSLSocket.
 */
public abstract class SSLSocketOutputStream extends OutputStream {
}
