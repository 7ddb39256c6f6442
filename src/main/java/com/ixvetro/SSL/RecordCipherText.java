/*
 * Turns received record bytes into checked plaintext, and plaintext into protected records, on top
 * of the record layers it extends. input and inputV2 read a header and fragment from a
 * BufferedInputStream, have the session's current read cipher decrypt it and check its MAC, then
 * pass the plaintext to RecordCompressed.input. updateOut goes the other way through the write
 * cipher, and output writes the result. The sequence numbers in the shared ConnectionState advance
 * only after a record has been fully handled. Mark and reset on the stream let peeks and
 * interrupted reads leave a record unconsumed.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class RecordCipherText extends RecordCompressed implements Streamable {

  /**
   * Hides RecordCompressed.MAX_LENGTH (17408): checks in this class bound the encrypted fragment
   * by 18432, while RecordCompressed.input still bounds the decrypted data by its own 17408.
   */
  static final int MAX_LENGTH = 18432;

  private SessionState sessionState;
  private ConnectionState connectionState;
  /**
   * Fragment of the last received record as read from the stream; for an SSL2 record the type and
   * version bytes are put in front of it, see inputV2.
   */
  private byte[] encryptedDataIn;
  private byte[] MACIn;
  /**
   * Encrypted fragment built by updateOut and written by output; null until updateOut has run.
   */
  private byte[] encryptedDataOut;
  private byte[] MACOut;

  /**
   * The superclass constructor throws an AlertException for any compression method other than
   * NULL, so records exist only for uncompressed sessions.
   */
  public RecordCipherText(ProtocolVersion version, SessionState ss,
                          ConnectionState cs) throws IOException {
    super(version, ss.getCompressionMethod());
    sessionState = ss;
    connectionState = cs;
  }

  public final ConnectionState getConnectionState() {
    return connectionState;
  }

  /**
   * Peeks at the next record header and returns the expected length of the
   * decrypted content, without consuming the stream.
   */
  public int getLengthInput(BufferedInputStream in) throws IOException {
    try {
      // The reset in the finally block undoes every read below, so the caller still sees the
      // header: type, two version bytes and a two-byte length, any of which missing yields -1.
      in.mark(18438);
      try {
        int type = in.read();
        if (type == -1)  {
          return -1;
        }
        type = in.read();
        if (type == -1)  {
          return -1;
        }
        type = in.read();
        if (type == -1)  {
          return -1;
        }
        int lenHigh = in.read();
        if (lenHigh == -1)  {
          return -1;
        }
        int lenLow = in.read();
        if (lenLow == -1)  {
          return -1;
        }
        //
	// data length
        short len = Utils.bytesToShort(lenHigh, lenLow);
	try{
           // Returns 0 when the body is not yet fully buffered: it skips what is available and
           // stops once available() reports nothing while fewer than len bytes have been counted.
           int available = in.available();
           if (available < len) {
              int o = available;
              while (o < len) {
                 in.skip(available);
                 available = in.available();
                 if (available == 0)
                    return 0;
                 o += available;
              } // end while
            }
         }
         catch (InterruptedIOException ex) {
             throw ex;
         }

         SSLCipher cipher = sessionState.getCurrentCS().getReadCipher();
         // The length loses the MAC length and, for a block cipher (IV size above 1), the IV size;
         // e.g. 64 bytes with a 20-byte MAC and 16-byte IV give 64 - 20 - 16 = 28, while 30 bytes
         // give 1, since 10 is not above 16.
         int macLen = cipher.getMAClength();
         //substract maclength to get the size of encrypted data
         len = (short) (len - macLen);
         int ivSize = cipher.getIVSize();
         if(ivSize<=1) {
           return len;
         } else {
           //block cipher case, also subtract the IV size
           if(len<=ivSize) {
             if(len<=0) {
               return 0;
             }
             return 1;
           }
            return len-ivSize;
          }
      } finally {
         in.reset();
      }
    }
    catch (InterruptedIOException ex) {
        throw ex;
    }
  }

  public final SessionState getSessionState() {
    return sessionState;
  }

  /**
   * Peeks at the next byte (the record type) without consuming it.
   */
  public static int getType(BufferedInputStream in) throws IOException  {
      try {
          in.mark(18438);
          try {
              return in.read();
          }
          finally {
              in.reset();
          }
      }
      catch (InterruptedIOException ex) {
          throw ex;
      }
  }

  public void input(InputStream in) throws IOException {
     int fragmentLength;
     try {
        // getType below re-marks this same position, so the mark still holds the record start for
        // the reset on an interrupted read.
        in.mark(18438);
        if(getType((BufferedInputStream)in) == -1)  {
            throw new NoMoreDataException("Tried to receive another message, but stream has no more data.");
        }
        setTypeIn(in.read());
        // protocol version
        setProtocolVersionIn(new ProtocolVersion(in));
        // data length
        fragmentLength=Utils.inputShort(in);

        // Lengths above 18432 are rejected before any allocation with a fatal record_overflow
        // alert; anything accepted fits in a short, so the cast below keeps the value.
        if (fragmentLength > MAX_LENGTH) {
           throw new AlertException("Input SSLCipherText.fragment too large.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
        }
        short len = (short) fragmentLength;
        encryptedDataIn = new byte[len];
        Utils.inputByteArray(encryptedDataIn, in);

        // Once the whole record has been read the mark moves past it, so a later reset rewinds no
        // further than the end of this record.
        in.mark(18438);

     }
     catch (InterruptedIOException ex) {
        ((BufferedInputStream)in).reset();
        throw ex;
     }

     try {
        // Decryption uses the incoming sequence number, not yet advanced; a CipherException
        // becomes a fatal decryption_failed alert for TLS and handshake_failure for SSL3.
        super.input(getSessionState().getCurrentCS().getReadCipher().
                    digestAndDecrypt(encryptedDataIn,
                                     getConnectionState().getSeqIn(),
                                     getTypeIn()));
     } catch (CipherException e) {
        AlertException e2 = new AlertException(e.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPTION_FAILED));
        e2.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
        throw e2;
     }

     // A mismatch carries EXC_BAD_MAC, which RecordInputStream.computeIS turns into a
     // BadMACException.
     if (!getSessionState().getCurrentCS().getReadCipher().verifyMAC()) {
        throw new AlertException("Received Bad MAC", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.BAD_RECORD_MAC), AlertException.EXC_BAD_MAC);
     }


      if (sessionState.getDebug())  {
          sessionState.debugln("Received "+ fragmentLength +" bytes: "+
                               Utils.toHexString(encryptedDataIn)+
                               "\nReceived MAC: "+
                               Utils.toHexString(getSessionState().getCurrentCS().getReadCipher().getMACValue()));
      }
      // Reached only when decryption and the MAC check pass, so a rejected record leaves the
      // incoming sequence number unchanged.
      connectionState.incrSeqIn();
  }

  // record sent by peer implementing SSL2
  public void inputV2(InputStream in) throws IOException {
      int len;
    try {
      in.mark(18438);
      if(getType((BufferedInputStream)in) == -1)  {
        throw new NoMoreDataException("Tried to receive another message, but stream has no more data.");
      }
      // SSL2 two-byte header: the top bit of the first byte is a flag and the other 15 bits are
      // the length, e.g. 0x80 0x2E gives 46.
      len = Utils.inputByte(in);
      len = (len & 0x7f);
      len = len << 8;
      len = len | (Utils.inputByte(in) & 0xff);

      if (len > MAX_LENGTH) {
         throw new AlertException("Input SSLCipherText.fragment too large.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
      }
      // The type and the two version bytes count toward the record length, so at least 3 are
      // required. rest gets len - 3 bytes and encryptedDataIn ends up len bytes long.
      if (len < 3) {
         throw new AlertException("Input SSLCipherText.fragment too small.", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
      }

      // need to construct a SSL3-like message because the
      // decryption and MAC verification methods are all based on
      // SSL3 records

      // read type and add to MAC as "type" only
      setTypeIn(in.read());

       // read protocol version
      setProtocolVersionIn(new ProtocolVersion(in));

      // read the rest as SSLCipherText.encryptedDataIn but add 3 to the length to match specification in SSL3 record
      // to get the MAC to decrypt correctly.
      UnsyncByteArrayOutputStream rebuilt = new UnsyncByteArrayOutputStream();
      byte rest[] = new byte[len-3];
      Utils.inputByteArray(rest, in);
      rebuilt.write(getTypeIn());
      getProtocolVersionIn().output(rebuilt);
      rebuilt.write(rest);
      encryptedDataIn = rebuilt.toByteArray();
    }
    catch (InterruptedIOException ex) {
        ((BufferedInputStream)in).reset();
        throw ex;
    }

    try {
        super.input(getSessionState().getCurrentCS().getReadCipher().
                    digestAndDecrypt(encryptedDataIn, getConnectionState().getSeqIn(), getTypeIn()));
    } catch (CipherException e) {
        AlertException e2 = new AlertException(e.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPTION_FAILED));
        e2.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
        throw e2;
    }

    if ( sessionState.getDebug()) {
      sessionState.debugln("SSL2 packet received = "+ len +" bytes: "+
                  Utils.toHexString(encryptedDataIn)+
                  "\nReceived MAC: "+
                  Utils.toHexString(getSessionState().getCurrentCS().getReadCipher().getMACValue()));
    }
    if (!getSessionState().getCurrentCS().getReadCipher().verifyMAC()) {
      throw new AlertException("Received Bad MAC", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.BAD_RECORD_MAC));
    }
    connectionState.incrSeqIn();
  }

  public int length() {
    return encryptedDataOut ==null? 0 : encryptedDataOut.length;
  }

  /**
   * Writes the record header followed by the encrypted fragment.
   */
  public void output(OutputStream out)  throws IOException {
    // Requires a prior updateOut, since encryptedDataOut is read here; the header is type, version
    // and the fragment length as two bytes.
    out.write(getTypeOut());
    getProtocolVersionOut().output(out);
    Utils.outputShort(encryptedDataOut.length, out);
    out.write(encryptedDataOut);
    out.flush();
    // updateOut encrypted with the current outgoing sequence number, which advances only here, so
    // each updateOut must be followed by one output before the next.
    connectionState.incrSeqOut();
  }

  public void outputClientHelloV2(OutputStream out, ClientHelloV2 hello) throws IOException {
     int len = hello.length();

     UnsyncByteArrayOutputStream record = new UnsyncByteArrayOutputStream();
     byte header[] = new byte[2];
     // Mirrors the header inputV2 reads: 0x80 in the first byte with the length's high bits under
     // it, the low byte second, e.g. 46 gives 0x80 0x2E; this holds for lengths up to 0x7FFF.
     header[0] |= (byte) 0x80;
     header[0] = (byte) ((len >> 8) | (header[0]));
     header[1] = (byte) (len);
     record.write(header);
     hello.output(record);
     out.write(record.toByteArray());
     out.flush();
     connectionState.incrSeqOut();
  }

  protected ServerHelloV2 readServerHelloV2(InputStream in) throws IOException {

     // On an interrupted read, a truncated body or a body ServerHelloV2 cannot parse, the stream
     // is reset to this mark, leaving the record unread.
     in.mark(32769);
     byte[] bytes = null;
     int len;
     int padLen = 0;

     try {
         int first = in.read();
         if (first == -1)  {
             throw new IOException("InputStream has no more data to be read");
         }
         len = (byte) first;
         if ((len & 0x80) != 0) {
            len = len & 0x7f;
            len = (len << 8) | in.read();
         }
         else {
            // Three-byte header: the low six bits of the first byte and the second byte give the
            // length, and the third byte is a padding count taken off it; e.g. 0x00 0x40 0x08
            // gives 64 - 8 = 56 body bytes, then 8 padding bytes read and dropped.
            len = len & 0x3f;
            len = (len << 8) | in.read();
            padLen = in.read();
            if (padLen < 0) {
               throw new IOException("Invalid SSL2 record length");
            }
            len -= padLen;
         }
         if (len < 0) {
            throw new IOException("Invalid SSL2 record length");
         }
         bytes = new byte[len];
         try {
           Utils.inputByteArray(bytes, in);
           if (padLen > 0) {
              Utils.inputByteArray(new byte[padLen], in);
           }
         }
         catch (InterruptedIOException e) {
             throw e;
         }
         catch (IOException e) {
             in.reset();
             throw new IOException("Stream closed before entire record could be received.  expected "+len+" bytes");
         }

      }
      catch (InterruptedIOException ex) {
          in.reset();
          throw ex;
      }

      ServerHelloV2 hello = new ServerHelloV2();
      try{
         hello.input(new UnsyncByteArrayInputStream(bytes));
      }
      catch (IOException e) {
         in.reset();
         throw e;
      }
      return hello;
  }

  public void updateOut(int type, byte[] data) throws CipherException, IOException {
      updateCompressedOut(type, data);
      encryptedDataOut = getSessionState().getCurrentCS().getWriteCipher().
       digestAndEncrypt(getCompressedDataOut(), getConnectionState().getSeqOut(), type, getCompressedDataOut().length);
      /*
       * fragment[SSLCipherText] = content[SSLCompressed] + MAC
       */
      if (encryptedDataOut.length > MAX_LENGTH) {
        // Checked after encryption because the added MAC can push the fragment past the 17408
        // bytes allowed for the compressed data.
        throw new IllegalStateException("SSLCipherText.fragment too large.");
      }

      if (sessionState.getDebug()) {
         sessionState.debugln("MAC: "+Utils.toHexString(getSessionState().getCurrentCS().getWriteCipher().getMACValue()) + "\nSending " +
                                encryptedDataOut.length+ " bytes : " +
                                Utils.toHexString(encryptedDataOut));
      }
  }
}
