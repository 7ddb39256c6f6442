/*
 * Presents the application data of an SSLSocket's record layer as an ordinary byte stream.
 * Plaintext sits in buf, with pos the next unread index and count the end of valid bytes; when it
 * runs out, computeIS pulls messages from the record until it gets application data, handling
 * renegotiation and alerts on the way and turning failures into sent alerts and an aborted
 * connection. emptyIS alone reads during a handshake, appending to the unread bytes so computeIS
 * can hand them back afterwards. hasMoreData ends the stream, and closed, set by socketClose,
 * makes later calls fail.
 */
package com.ixvetro.SSL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class RecordInputStream extends InputStream {

   private SSLSocket socket;
   private byte buf[];
   private int count;
   private int pos;
   private boolean currentlyEmptyingIS = false;
   private boolean closed = false;
   /**
    * Cleared by disable, socketClose or computeIS once the record is finished; reads then return
    * -1 as soon as buf is drained.
    */
   private boolean hasMoreData = true;

   public RecordInputStream(SSLSocket s) {
        socket = s;
        buf = new byte[0];
    }

    public int available() throws IOException {
        checkClosed();
        if (!hasMoreData) {
           return 0;
        }
        /*
         * deal with the possible presence of handshake or alert messages here
         */
          if (socket.getRecord().isAvailable()) {
             while (socket.getRecord().isAvailable() && (socket.getRecord().isHandshakeType() || socket.getRecord().isAlertType())) {
                this.computeIS(false);
            }
          }
          return (count - pos + socket.getRecord().availability());
    }

    private void checkClosed() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
   }

   public void close() throws IOException {
        socket.close();
   }

    /**
     * Returns the plaintext of the next application data record, or after a renegotiation the data
     * that emptyIS kept during it. It returns an empty array after a renegotiation that kept none,
     * an alert, close_notify or an ignored end of input. While a handshake is running nothing
     * is read unless the call comes from emptyIS.
     */
    byte[] computeIS(boolean blocking) throws IOException {
       if (socket.getRecord().isFinished()) {
         hasMoreData = false;
         return new byte[0];
       }
       // During a handshake, reads other than emptyIS's get no data, so ordinary reads do not take
       // the handshake's records.
       if (socket.handshakeInProgress() && (!currentlyEmptyingIS)) {
                return new byte[0];
       }
       try {
          // A break inside the switch leaves only the switch, so in blocking mode a renegotiation
          // with nothing kept, or an alert other than close_notify, makes the loop receive the
          // next message; unlisted message types are skipped the same way.
          while(!(socket.getRecord().isFinished())) {
                Message m = socket.getRecord().receive();
                switch (m.getType()) {
                  case 20: // change cipher spec
                    throw new SSLException("Unexpected message: "+m);

                  case 22: // handshake
                    HandshakeBody hsb = ((HandshakeMessage) m).getBody();

                    if (hsb.getHandshakeType() == HandshakeBody.HELLO_REQUEST) {
                      socket.renegotiate();
                    } else if (hsb.getHandshakeType() == HandshakeBody.CLIENT_HELLO) {
                      socket.renegotiateServer(m);
                    } else {
                      throw new AlertException("Unexpected message: "+m, AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
                    }

                    // The data that emptyIS kept during the new handshake is what the read returns.
                    if (count > pos) {
                      byte[] kept = new byte[count - pos];
                      System.arraycopy(buf, pos, kept, 0, kept.length);
                      return kept;
                    }
                    if (blocking) {
                      break;
                    } else {
                      return new byte[0];
                    }

                  case 21: // alert
                    Alert a = (Alert) m;
                    if(a.getError().getValue() == Alert.Error.CLOSE_NOTIFY.getValue()) {
                      if (socket.getRecord().getSessionState().getDebug()) {
                         socket.getRecord().getSessionState().debugln("Close notify received: " + a);
                      }
                      // The peer's close_notify is answered with our own, then both directions are
                      // disabled and the secrets erased; a failure to send the reply is only
                      // logged.
                      socket.setCloseNotifyReceived();
                      // send the other party shutdown
                      try {
                        socket.sendCloseNotify();
                      }
                      catch (IOException e) {
                        // just try sending it - it is ok if it doesn't work at this point
                        if (socket.getRecord().getSessionState().getDebug()) {
                          socket.getRecord().getSessionState().debugln("Peer did wait to receive the close notify message response");
                        }
                      }
                      socket.disableOutputStream();
                      socket.disableInputStream();
                         // close down the socket
                      socket.eraseRecordSecrets();
                      return new byte[0];
                    } else {
                      if (blocking) {
                        break;
                      } else {
                        return new byte[0];
                      }
                    }

                  case 23: // application data
                    return ((ApplicationData)m).getData();
                }
           }
      } catch (AlertException e) {

          // The alert sent follows the outgoing version: the version-independent alert is
          // preferred, falling back to the TLS1-specific one or, for other versions, the
          // SSL3-specific one.
          if (socket.getRecord().getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
            if(e.getAlertSSL_TLS()!=null) {
              // send one
              socket.getRecord().send(e.getAlertSSL_TLS());
            }else if(e.getAlertTLS1()!=null) {
              // send one
              socket.getRecord().send(e.getAlertTLS1());
            }
          }
          else {                     // SSL3

            if(e.getAlertSSL_TLS()!=null) {
              // send one
              socket.getRecord().send(e.getAlertSSL_TLS());
            } else if(e.getAlertSSL3()!=null) {
              // send one
              socket.getRecord().send(e.getAlertSSL3());
            }
          }
          socket.internalClose();
          socket.getRecord().setStatus(Record.ABORTED);
          // The exception type stored in the AlertException picks what the caller sees, e.g. a bad
          // MAC from RecordCipherText.input becomes a BadMACException.
          if (e.getExceptionType() == AlertException.EXC_SSL)
            throw new SSLException(e.toString());
          else if (e.getExceptionType() == AlertException.EXC_BAD_MAC)
            throw new BadMACException(e.toString());
          else
            throw new RuntimeException(e.toString());
      } catch (InterruptedIOException e) {
        // Caught before the general IOException so a read timeout leaves the connection open and
        // the read can be retried; the record code resets its stream mark for this.
        throw e;
      } catch (NoMoreDataException e) {
        // A missing next record ends the connection with an EOFException unless the socket
        // parameters ask to ignore an end of input without close_notify, in which case the stream
        // just ends.
        if (!socket.getParams().getIgnoreUnexpectedEOF()) {
          socket.internalClose();
          socket.getRecord().setStatus(Record.ABORTED);
          throw new EOFException("End of stream encountered without receiving expected close notify message from peer");
        } else {
          // this will allow the input stream from the socket a chance to terminate itself; the
          // read side is taken as closed, as awaitClose does
          socket.getRecord().setStatus(Record.CLOSED);
          socket.disableOutputStream();
          socket.disableInputStream();
          socket.eraseRecordSecrets();
          return new byte[0];
        }
      } catch (IOException e) {
        socket.internalClose();
        socket.getRecord().setStatus(Record.ABORTED);
        throw e;
      }
    return new byte[0];
   }

   void disable() {
      hasMoreData = false;
   }

   /**
    * Called during a handshake to keep application data that arrives meanwhile; the finally block
    * clears the flag even when computeIS throws.
    */
   synchronized void emptyIS() throws IOException {
        if (closed) {
            return;
        }
        currentlyEmptyingIS= true;

        byte[] received;
        try {
           received = computeIS(true);
        } finally {
           currentlyEmptyingIS=false;
        }
        // E.g. 10 bytes left at pos 90 of count 100 plus 30 received give a 40-byte buf with pos 0
        // and count 40.
        byte[] joined = new byte[count-pos+received.length];
        System.arraycopy(buf,pos,joined,0,count-pos);
        System.arraycopy(received,0,joined,count-pos,received.length);
        buf=joined;
        pos = 0;
        count=buf.length;
   }

    public int read() throws IOException {
       checkClosed();
       if (!hasMoreData && count == pos) {
          return -1;
       }
      // Loops because computeIS may return an empty array after an alert or renegotiation; it
      // stops once data arrives or hasMoreData is cleared.
      while ((count - pos) == 0) {
          if (!hasMoreData) {
             return -1;
         } else {
            buf = computeIS(true);
            count = buf.length;
            pos=0;
         }
      }
      return buf[pos++] & 0xff;
    }

    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      checkClosed();
      if (off < 0) {
         throw new IndexOutOfBoundsException("Offset parameter cannnot be negative: " + off);
      } else if (len < 0) {
         throw new IndexOutOfBoundsException("Length parameter cannnot be negative: " + len);
      } else if ((off + len) > b.length) {
         throw new IndexOutOfBoundsException("Length + Offset is larger than the length of the destination array");
      }
      if (!hasMoreData && count == pos) {
         return -1;
      }
      int tempOff = off;
      int lenLeft = len;
      int totalLen = 0;
      int lengthRead;
      // Example: len 100 with 30 bytes buffered copies those 30, a 50-byte record adds 50, then a
      // 40-byte record supplies the last 20 and its other 20 stay in buf at pos 20.
      if (count - pos < len) {
         if ((count - pos) == 0) {
            buf = computeIS(true);
            count = buf.length;
            pos=0;
            lengthRead = (lenLeft > count) ? count : lenLeft;
            System.arraycopy(buf,pos,b,tempOff,lengthRead);
            tempOff += lengthRead;
            lenLeft -= lengthRead;
            totalLen += lengthRead;
            pos = lengthRead;
         } else {
            System.arraycopy(buf,pos,b,tempOff,count - pos);
            tempOff += (count - pos);
            lenLeft -= (count - pos);
            totalLen += (count - pos);
            pos = count;
         }
         // More records are read only while one is ready and holds neither a handshake nor an
         // alert; otherwise the read returns what it has.
         while (lenLeft > 0 && socket.getRecord().availability() > 0 && !socket.getRecord().isHandshakeType() && !socket.getRecord().isAlertType()) {
            buf = computeIS(true);
            count = buf.length;
            pos=0;
            lengthRead = (lenLeft > count) ? count : lenLeft;
            System.arraycopy(buf,pos,b,tempOff,lengthRead);
            tempOff += lengthRead;
            lenLeft -= lengthRead;
            totalLen += lengthRead;
            pos = lengthRead;
         }
      } else {
         System.arraycopy(buf,pos,b,tempOff,lenLeft);
         pos += lenLeft;
         totalLen += lenLeft;
      }
      // -1 only when nothing was copied, some bytes were asked for and no more data will come;
      // otherwise the count copied, which may be 0.
      if (hasMoreData || totalLen != 0 || lenLeft <= 0) {
         return totalLen;
      }
      return -1;
    }

    public long skip(long n) throws IOException {
      checkClosed();
      if (!hasMoreData && count == pos) {
         return 0;
      }
      long lenLeft = n;
      long totalLen = 0;
      long lengthRead;
      // Same pattern as read without copying; a partly skipped record keeps its remainder in buf,
      // e.g. skipping 5 from a fresh 12-byte record leaves pos 5.
      if (count - pos < n) {
         if ((count - pos) == 0) {
            buf = computeIS(true);
            count = buf.length;
            lengthRead = (lenLeft > count) ? count : lenLeft;
            lenLeft -= lengthRead;
            totalLen += lengthRead;
            pos = (int) lengthRead;
         } else {
            lenLeft -= (count - pos);
            totalLen += (count - pos);
            pos = count = 0;
         }
         while (lenLeft > 0 && socket.getRecord().availability() > 0 && !socket.getRecord().isHandshakeType() && !socket.getRecord().isAlertType()) {
            buf = computeIS(true);
            count = buf.length;
            pos=0;
            lengthRead = (lenLeft > count) ? count : lenLeft;
            lenLeft -= lengthRead;
            totalLen += lengthRead;
            pos = (int) lengthRead;
         }
      } else {
         pos += n;
         totalLen += n;
      }
      return totalLen;
    }

    /**
     * After this every method that calls checkClosed throws and emptyIS returns at once.
     */
    void socketClose() throws IOException {
         hasMoreData = false;
         closed = true;
    }
}
