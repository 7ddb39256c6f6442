/*
 * The ServerHelloDone handshake message, which carries no body: input reads nothing, output writes
 * nothing, and length is zero, so only the handshake type identifies it.
 */
package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
   struct { } ServerHelloDone;
*/

final class ServerHelloDone extends HandshakeBody {
    private static final int handshakeType = SERVER_DONE;

    public ServerHelloDone() {
    }

    public ServerHelloDone(InputStream inputStream) throws IOException {
        input(inputStream);
    }

    public int getHandshakeType() {
        return handshakeType;
    }

    public void input(InputStream in) throws IOException {
    }

    /**
     * Zero because the message body is empty.
     */
    public int length() {
        return 0;
    }

    public void output(OutputStream out) throws IOException {
    }

    public String toString() {
        return "";
    }
}
