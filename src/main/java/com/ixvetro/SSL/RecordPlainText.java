/*
 * Holds one plaintext record per direction: the type, protocol version and fragment for outgoing
 * and for incoming data. Fragments are capped at MAX_LENGTH. An oversized fragment raises a fatal
 * AlertException that carries one alert for TLS1 and another for SSL3.
 */
package com.ixvetro.SSL;

import java.io.IOException;

class RecordPlainText {

    /**
     * The cap is 2^14 = 16384 bytes. A fragment of exactly 16384 bytes is accepted, since the
     * checks use a strict greater-than.
     */
    static final int MAX_LENGTH = 1 << 14; // 2^14

    private int typeOut;
    private ProtocolVersion versionOut;
    private byte[] dataOut;

    private int typeIn;
    private ProtocolVersion versionIn;
    private byte[] dataIn;

    RecordPlainText(ProtocolVersion v) {
        versionOut = v;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public ProtocolVersion getProtocolVersionIn() {
        return versionIn;
    }

    public ProtocolVersion getProtocolVersionOut() {
        return versionOut;
    }

    public int getTypeIn() {
        return typeIn;
    }

    public int getTypeOut() {
        return typeOut;
    }

    void input(byte[] m) throws IOException {
        if (m.length > MAX_LENGTH) {
            // An oversized incoming fragment is reported as RECORD_OVERFLOW under TLS1 and
            // DECOMPRESSION_FAILURE under SSL3.
            AlertException a = new AlertException("Input SSLPlainText.fragment too large.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
            a.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.DECOMPRESSION_FAILURE));
            throw a;
        }
        dataIn = m;
    }

    void setProtocolVersionIn(ProtocolVersion v) {
        versionIn = v;
    }

    void setProtocolVersionOut(ProtocolVersion v) {
        versionOut = v;
    }

    void setTypeIn(int i) {
        typeIn = i;
    }

    void updatePlainOut(int t, byte[] d) throws IOException {

        if (d.length > MAX_LENGTH) // record too long
        {
            // An oversized outgoing fragment is reported as INTERNAL_ERROR under TLS1 and
            // HANDSHAKE_FAILURE under SSL3.
            AlertException a = new AlertException("Input SSLPlainText.fragment too large.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
            a.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw a;
        }

        // The array is stored by reference, not copied.
        dataOut = d;
        typeOut = t;
    }
}
