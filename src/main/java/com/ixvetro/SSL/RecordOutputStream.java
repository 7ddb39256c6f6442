/*
 * Sends application data and tracks whether the write side is closed. Each write copies the
 * caller's bytes into a new array and hands it to the socket's record layer as one ApplicationData
 * message. Two flags record the close state: socketClose() sets a local close and disable() sets a
 * close by the peer, and checkClosed() turns either into an IOException before any write. When
 * sending fails, the socket is closed internally and the record is marked ABORTED; an
 * AlertException first sends its alert for the outgoing protocol version, then is rethrown as
 * another exception type.
 */
package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InterruptedIOException;

public class RecordOutputStream extends SSLSocketOutputStream {

    private boolean closed = false;
    private boolean peerClosed = false;
    protected SSLSocket socket;

    public RecordOutputStream(SSLSocket s) {
        socket = s;
    } // RecordOutputStream()

    /**
     * The peerClosed flag only picks the message, so callers can tell a close by the peer from a
     * local close.
     */
    private void checkClosed() throws IOException {
        if (closed) {
            if (peerClosed) {
                throw new IOException("Stream closed by peer");
            } else {
                throw new IOException("Stream closed");
            }
        }
    } // checkClosed()

    /**
     * closes the underlying socket.
     */
    public void close() throws IOException {
        // Delegates to the socket and does not set the flags itself.
        socket.close();
    } // close()

    /**
     * After this, writes fail with "Stream closed by peer".
     */
    void disable() {
        closed = true;
        peerClosed = true;
    } // disable()

    private void sendData(byte[] arr) throws IOException {

        try {

            // An empty array sends no record, so a zero-length write is a no-op once its checks
            // pass.
            if (arr.length > 0) {
                socket.getRecord().send(new ApplicationData(arr));
            }

        } catch (AlertException e) {
            // fatal alerts will be sent here
            if (socket.getRecord().getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
                // With TLS1 outgoing, the alert shared by SSL and TLS is preferred, then the
                // TLS1-only one. Other versions fall back to the SSL3 alert. If neither alert
                // exists, nothing is sent, but the connection is still aborted below.
                if (e.getAlertSSL_TLS() != null) {
                    socket.getRecord().send(e.getAlertSSL_TLS());
                } else {
                    if (e.getAlertTLS1() != null) {
                        socket.getRecord().send(e.getAlertTLS1());
                    }
                }
            } else {
                if (e.getAlertSSL_TLS() != null) {
                    socket.getRecord().send(e.getAlertSSL_TLS());
                } else {
                    if (e.getAlertSSL3() != null) {
                        socket.getRecord().send(e.getAlertSSL3());
                    }
                }
            }

            // connection is now closed
            socket.internalClose();
            socket.getRecord().setStatus(Record.ABORTED);

            // EXC_SSL becomes SSLException and EXC_BAD_MAC becomes BadMACException. Any other type
            // surfaces as an unchecked RuntimeException.
            if (e.getExceptionType() == AlertException.EXC_SSL) {
                throw new SSLException(e.toString());
            } else if (e.getExceptionType() == AlertException.EXC_BAD_MAC) {
                throw new BadMACException(e.toString());
            } else {
                throw new RuntimeException(e.toString());
            }
        } catch (InterruptedIOException e) {
            // This catch must come before the IOException catch, because InterruptedIOException is
            // a subclass of it. It rethrows without closing the socket or marking the record
            // aborted.
            throw e;
        } catch (IOException e) {
            // probably IO error
            socket.internalClose();
            socket.getRecord().setStatus(Record.ABORTED);
            throw e;
        } // catch

    } // sendData()

    /**
     * Marks a local close, so later writes fail with "Stream closed".
     */
    void socketClose() throws IOException {
        closed = true;
        peerClosed = false;
    } // socketClose()

    /**
     * write a single byte
     */
    public void write(int b) throws IOException {
        checkClosed();

        byte[] buff = new byte[1];
        buff[0] = (byte) b;
        sendData(buff);
    } // write()

    /**
     * write a buffer of bytes
     */
    public void write(byte[] buffer) throws IOException {
        checkClosed();

        // The copy keeps the array given to the record layer separate from the caller's buffer.
        byte[] arr = new byte[buffer.length];
        System.arraycopy(buffer, 0, arr, 0, buffer.length);
        sendData(arr);
    } // write()

    /**
     * write a buffer of bytes
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {
        checkClosed();

        if (offset < 0) {
            throw new IndexOutOfBoundsException("Offset parameter cannnot be negative: " + offset);
        }
        if (length < 0) {
            throw new IndexOutOfBoundsException("Length parameter cannnot be negative: " + length);
        }
        if ((offset + length) > buffer.length) {
            throw new IndexOutOfBoundsException("Length + Offset is larger than the length of the source array");
        }

        byte[] arr = new byte[length];
        System.arraycopy(buffer, offset, arr, 0, length);
        sendData(arr);
    } // write()
} // class
