/*
 * The ServerHello handshake message: protocol version, server random, session ID, two-byte cipher
 * suite and compression method. A server builds one from a random source, either all at once or by
 * setting version, suite and session later with setParams. A client rebuilds one by reading the
 * fields from a stream in wire order. output writes the same fields in the same order, and length
 * adds up their encoded sizes.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
struct {
    ProtocolVersion server_version;
    Random random;
    SessionID session_id;
    CipherSuite cipher_suite;
    CompressionMethod compression_method;
} ServerHello;
*/

class ServerHello extends HandshakeBody {
    /**
     * Reported by getHandshakeType so the handshake framing can tag the message.
     */
    private static final int handshakeType = SERVER_HELLO;
    protected ProtocolVersion version;
    private Random random;
    private SessionID sessionID;

    // cipherSuites is two bytes
    private short cipherSuite;

    private Compression compressionMethod;

    /**
     * Leaves every field null; the object is usable only after input or the setters fill it.
     */
    protected ServerHello() {
    }

    public ServerHello(ProtocolVersion version,
                       short cipherSuite,
                       SessionID sessionID, RandomBitsSource rngSource) {
        // Defaults compression to Compression.NULL.
        this(version, cipherSuite, sessionID, rngSource, Compression.NULL);
    }

    public ServerHello(ProtocolVersion version,
                       short cipherSuite,
                       SessionID sessionID, RandomBitsSource rngSource, Compression compression) {
        this.version = version;
        this.random = new Random(rngSource);
        this.sessionID = sessionID;
        this.cipherSuite = cipherSuite;
        this.compressionMethod = compression;
    }

    public ServerHello(RandomBitsSource rngSource) {
        this(rngSource, Compression.NULL);
    }

    /**
     * Version and session ID stay null here, so setParams must run before length, output or
     * toString, which all dereference them.
     */
    public ServerHello(RandomBitsSource rngSource, Compression compression) {
        this.random = new Random(rngSource);
        this.compressionMethod = compression;
    }

    /**
     * Reads the fields in declaration order; a short stream surfaces as the IOException from
     * whichever field's reader fails.
     */
    public ServerHello(InputStream inputStream) throws IOException {
        input(inputStream);
    }

    /**
     * Null checks allow erasing a message whose random or session ID was never set.
     */
    public void erase() {
        if (random != null) {
            random.erase();
        }
        if (sessionID != null) {
            sessionID.erase();
        }
    }

    public short getCipherSuite() {
        return cipherSuite;
    }

    public Compression getCompressionMethod() {
        return compressionMethod;
    }

    public int getHandshakeType() {
        return handshakeType;
    }

    public Random getRandom() {
        return random;
    }

    public SessionID getSessionID() {
        return sessionID;
    }

    public ProtocolVersion getVersion() {
        return version;
    }

    public void input(InputStream in) throws IOException {
        version = new ProtocolVersion(in);
        random = new Random(in);
        sessionID = new SessionID(in);
        cipherSuite = Utils.inputShort(in);
        this.compressionMethod = new Compression(in);
    }

    /**
     * The fixed sizes are 2 bytes of cipher suite plus 1 byte of compression; the other three
     * parts report their own encoded lengths.
     */
    public int length() {
        // 2 bytes for the cipher suite, 1 byte for the compression method
        return version.length() + random.length() + sessionID.length() + 2 + 1;
    }

    public void output(OutputStream out) throws IOException {
        version.output(out);
        random.output(out);
        sessionID.output(out);
        Utils.outputShort(cipherSuite, out);
        this.compressionMethod.output(out);
    }

    /**
     * Leaves random and compression untouched; only version, session ID and cipher suite are
     * replaced.
     */
    public void setParams(ProtocolVersion serverVersion, short cipherSuite, SessionID sessionID) {
        version = serverVersion;
        this.sessionID = sessionID;
        this.cipherSuite = cipherSuite;
    }

    public String toString() {
        return "Version = " + version +
                ", sessionID = " + sessionID +
                ", cipherSuite = " + Integer.toString(cipherSuite, 16) +
                ", compressionMethod = " + compressionMethod.getValue() +
                ", random = " + random;
    }
}
