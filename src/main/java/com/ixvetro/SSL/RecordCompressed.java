package com.ixvetro.SSL;

import java.io.IOException;

/**
 * Compressed record layer. Only the NULL method is accepted, so the compressed data is the
 * plaintext data.
 */
class RecordCompressed extends RecordPlainText {

  /**
   * This is 2^14 + 1024, the largest compressed fragment allowed.
   */
  static final int MAX_LENGTH = 17408;   // 17 * 1024

  private Compression compressionMethod;

  /**
   * Currently doesn't implement compression.
   */
  RecordCompressed(ProtocolVersion version, Compression compressionMethod)
  throws IOException {
    super(version);
    this.compressionMethod = compressionMethod;
    if (compressionMethod.getValue() != Compression.NULL.getValue()) {
       AlertException e = new AlertException("Unrecognized compression method", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
       e.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
       throw e;
    }
  }

  /**
   * Returns Compressed data reps as a byte[].
   */
  public byte[] getCompressedDataIn() {
    return getDataIn();
  }

  /**
   * Returns Compressed data reps as a byte[].
   */
  public byte[] getCompressedDataOut() {
    return getDataOut();
  }

  /**
   * Should be implemented to decompress data, currently
   * calls the superclass input.
   */
  public void input(byte[] data) throws IOException {
    // Oversized incoming data comes from the peer, so it gets RECORD_OVERFLOW under TLS and
    // DECOMPRESSION_FAILURE under SSL3.
    if (data.length > MAX_LENGTH) {
      AlertException e = new AlertException("Input SSLCompressed.fragment too large.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
      e.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.DECOMPRESSION_FAILURE));
      throw e;
    }
    super.input(data);
  }

  /**
   * Should be implemented to compress data, currently
   * calls updatePlainOut.
   */
  void updateCompressedOut(int type, byte[] data) throws IOException {
    if (data.length > MAX_LENGTH) {
      // Oversized outgoing data is a local error, so INTERNAL_ERROR is used rather than
      // RECORD_OVERFLOW.
      AlertException e = new AlertException("Input SSLCompressed.fragment too large.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
      e.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
      throw e;
    }
    updatePlainOut(type, data);
  }

}
