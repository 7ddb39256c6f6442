package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message carried by the record layer, identified by its record content type.
 */
public abstract class Message implements Streamable {

    /**
     * Returns the record content type of this message.
     */
    public abstract int getType();

    /**
     * Reads a message of the given record type. Handshake messages are read with the short
     * HandshakeMessage constructor, which knows the hello messages only.
     */
    static Message inputInstance(int type, InputStream in) throws IOException {
        return inputInstance(type, in, null, null, null, null);
    }

    /**
     * Reads a message of the given record type: 20 ChangeCipherSpec, 21 Alert, 22 handshake, 23
     * application data, 1 the body of an SSLv2-format ClientHello record. Anything else is a fatal
     * unexpected_message.
     */
    static Message inputInstance(int type, InputStream in, ProtocolVersion version,
                                 SessionState sessionState, ConnectionState connState,
                                 HandshakeParams handParams) throws IOException {
        switch (type) {
            case 20:
                return new ChangeCipherSpec(in);
            case 21:
                return new Alert(in);
            case 22:
                if (handParams == null)
                    return new HandshakeMessage(in);
                return new HandshakeMessage(in, version, sessionState, connState, handParams);
            case 23:
                return new ApplicationData(in);
            case 1:
                return new ClientHelloV2(in);
            default:
                throw new AlertException("Unexpected message type " + type, AlertException.SSL_TLS,
                                         new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
        }
    }
}
