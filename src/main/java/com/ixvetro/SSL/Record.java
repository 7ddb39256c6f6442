/*
 * Implements a record layer over a socket's streams, handing record framing and encryption to a
 * RecordCipherText built from the protocol version, session state and connection state. Outgoing
 * messages are either sent at once with send or queued by content type with addToSend and flushed
 * by sendBufferedMessages. Either way, sendMessage splits them into fragments of at most
 * RecordPlainText.MAX_LENGTH. Incoming records are decrypted by receiveMessage and appended to one
 * SSLByteArrayInputStream, from which receive builds messages. The isXxxType and V2 checks peek at
 * the buffered socket input with mark and reset. Handshake bytes sent or received go into the
 * HandshakeParams history, leaving out hello-request on the non-V2 paths. With the three-argument
 * constructor, setIS and setOS must be called before any send or receive, since checkStatus
 * rejects null streams.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

final class Record {

	/**
	 * Values kept in status; only OPENED lets checkStatus pass and lets availability and
	 * isFinished look at the stream.
	 */
	public static final int OPENED = 1;
	public static final int CLOSED = 2;
	public static final int ABORTED = 3;

	private static final int OUTPUT_BUFFER_SIZE = 256;

	private int status;
	/**
	 * Set only from outside through setCloseSent; this class just stores it.
	 */
	private boolean closeSent;
	private RecordCipherText recordCipher;
	private Message messageIn, messageOut;
	private BufferedInputStream bufferedInput;
	private BufferedOutputStream bufferedOutput;
	private InputStream socketInputStream;
	private OutputStream socketOutputStream;
	/**
	 * Decrypted plaintext of received records not yet parsed; null until the first record arrives,
	 * then reused and appended to.
	 */
	private SSLByteArrayInputStream byteInput;
	/**
	 * Bytes queued by addToSend, all of content type typeBuffer, sent as one message by
	 * sendBufferedMessages.
	 */
	private UnsyncByteArrayOutputStream messageBuffer;
	private int typeBuffer;
	// Maximum plaintext fragment length.
	private byte [] fragmentBuffer = new byte [RecordPlainText.MAX_LENGTH];

	//////////////////////////////////////////////////////////////////////
	// Constructor.
	//////////////////////////////////////////////////////////////////////

	public Record (ProtocolVersion protocolVersion,
	       		   SessionState sessionState,
				   ConnectionState connectionState)
	throws IOException
	{	
		// Cipher.
		recordCipher = new RecordCipherText(protocolVersion,
								    sessionState, connectionState);
		// Message Buffers.
		messageBuffer = new UnsyncByteArrayOutputStream();
		// Socket status.
		status = OPENED;
	}

	public Record (ProtocolVersion protocolVersion,
	       		   SessionState sessionState,
				   ConnectionState connectionState,
				   InputStream in, OutputStream out)
	throws IOException
	{
		// Cipher.
		recordCipher = new RecordCipherText(protocolVersion,
								    sessionState, connectionState);
		// Message Buffers.
		messageBuffer = new UnsyncByteArrayOutputStream();
		// In.
		setIS(in);
		// Out.
		setOS(out);
		// Socket Status.
		status = OPENED;
	}

	//////////////////////////////////////////////////////////////////////
	// Public Functions.
	//////////////////////////////////////////////////////////////////////

	public void addToSend (Message msg, HandshakeParams hands)
	throws IOException
	{
		// A message goes out under a single content type, so queuing a message of another type
		// first sends what is already queued under the old type.
		if ( messageBuffer.size() > 0 && typeBuffer != msg.getType() )
		{
			sendBufferedMessages();
		}
		// Add message to buffer.
		byte [] b = Utils.toBytes(msg);
		messageBuffer.write(b);
		typeBuffer = msg.getType();
		// Record handshake messages (22) other than hello-request (0).
		if ( typeBuffer == 22 &&
			 ((HandshakeMessage)msg).getBody().getHandshakeType()
			 != HandshakeBody.HELLO_REQUEST )
		{
			// The history is updated when a message is queued, not when the buffer is actually
			// sent.
			hands.addMessage(b);
		}
	}

	/**
	 * Returns 0 until a whole 5-byte record header is buffered; otherwise the length is read from
	 * that header by the cipher.
	 */
	public final int availability ()
	throws IOException
	{
		// Check status.
		if (status != OPENED)
		{
			return 0;
		}
		// Verify if no full record header available.
		if (bufferedInput.available() < 5)
		{
			return 0;
		}
		// Read length of record.
		return (recordCipher.getLengthInput(bufferedInput));
	}

	public final void checkStatus ()
	throws IOException
	{
		// Check status.
		if (status == OPENED && bufferedOutput != null
								&& bufferedInput != null)
		{
			return;
		}
		// Throw an exception.
		throw (new SSLException("Connection closed"));
	}

	public final void emptyIS (RecordInputStream in)
	throws IOException
	{
		// Skip until the next handshake (22) record or the end of the stream (-1).
		int type;
		// Since && binds tighter than ||, this loops while the next raw record is neither
		// handshake (22) nor end of stream, or while decrypted bytes of a non-handshake record
		// remain. Each pass asks the given stream to discard input; the raw type is re-read before
		// every test.
		while (
		(type = RecordCipherText.getType(bufferedInput)) != 22 && type != -1
		||
        (
		byteInput.available() > 0 &&
        recordCipher.getTypeIn() != 22
		)
		)
		{
			in.emptyIS();
		}			
	}

	/**
	 * Streams are flushed and closed before the session and connection key material is wiped.
	 */
	public void erase ()
	throws IOException
	{
		// Close all.
		bufferedOutput.flush();
		bufferedOutput.close();
		bufferedInput.close();
		// Wipeout any remaining traces of keys material.
		if ( getSessionState() != null )
		{
			getSessionState().erase();
		}
		if ( getConnectionState() != null )
		{
			getConnectionState().erase();
		}
	}

	final BufferedInputStream getBufferedInputStream () {
		return (bufferedInput);
	}

	public final ConnectionState getConnectionState () {
		return (recordCipher.getConnectionState());
	}

	public final InputStream getIS () {
		return (socketInputStream);
	}

	public final OutputStream getOS () {
		return (socketOutputStream);
	}

	public final ProtocolVersion getProtocolVersionIn () {
		return (recordCipher.getProtocolVersionIn());
	}

	public final ProtocolVersion getProtocolVersionOut () {
		return (recordCipher.getProtocolVersionOut());
	}

	public final SessionParams getSessionParams () {
		return (getSessionState().getSessionParams(getProtocolVersionOut()));
	}

	public final SessionState getSessionState () {
		return (recordCipher.getSessionState());
	}

	public final int getStatus () {
		return (status);
	}

	public final boolean isAlertType()
	throws IOException
	{
		// Decrypted data still pending belongs to the last record, so its type answers the
		// question without touching the socket.
		if (byteInput != null && byteInput.available() > 0)
		{
			return (
			recordCipher.getTypeIn() == 21
			);
		}
		int c = 0;
		// Mark.
		bufferedInput.mark(18438);
		try
		{
			c = bufferedInput.read();
		}
		finally
		{
			// At end of stream nothing was consumed, so no reset is done, and -1 makes the method
			// return false.
			if (c != -1)
			{
				bufferedInput.reset();
			}
		}
		// Test type (21 = alert).
		return (c == 21);
	}

	public final boolean isAvailable ()
	throws IOException
	{
		// Counts raw buffered socket bytes only, not decrypted data held in byteInput.
		return (bufferedInput.available() > 0);
	}

	public final boolean isCloseSent () {
		return (closeSent);
	}

	public final boolean isFinished ()
	throws IOException
	{
		// Verify if receive close notify.
		if (status != OPENED)
		{
			return (true);
		}
		int c = 0;
		// Mark.
		bufferedInput.mark(18438);
		try
		{
			// Pending decrypted data means more to read, so the connection is not finished.
			if (byteInput != null && byteInput.available() > 0)
			{
				return false;
			}
			// Peeks one byte. The finally block rewinds it in every case. An end of stream is not
			// taken for finished: the next receive reports it, as close_notify was not received.
			c = bufferedInput.read();
			return false;
		}
		catch (SocketException e)
		{
			// A socket failure while peeking is treated as a finished connection.
			return true;
		}
		catch (EOFException e)
		{
			return true;
		}
		finally
		{
			bufferedInput.reset();
		}
		
	}

	public final boolean isHandshakeType()
	throws IOException
	{
		if (byteInput != null && byteInput.available() > 0)
		{
			return ( recordCipher.getTypeIn()
									== 22 );
		}
		int c = 0;
		// Mark.
		bufferedInput.mark(18438);
		try
		{
			c = bufferedInput.read();
		}
		finally
		{
			if (c != -1)
			{
				bufferedInput.reset();
			}
		}
		// Test type (22 = handshake).
		return (c == 22);
	}

	/**
	 * Peeks at most six bytes and accepts only one exact pattern. If the first byte has its high
	 * bit set, its low 7 bits must be zero and exactly four bytes must follow: 3, 0, 0, 1.
	 * Otherwise its low 6 bits must be zero and exactly five bytes must follow: 3, 0, 0, 0, 1. Any
	 * other byte, or any extra buffered data, gives false; the finally block always rewinds.
	 */
	public final boolean isNoCipherErrorV2()
	throws IOException
	{
		// Mark.
		bufferedInput.mark(6);
		try
		{
			// Read first byte.
			int c = 0;
			c = bufferedInput.read();
			if (c == -1)
			{
				return false;
			}
			if ( (c & 0x80) != 0 )
			{
				// Read four bytes.
				if (bufferedInput.available() != 4)	
				{
					return false;	
				}
				if ( (c & 0x7F) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 3 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 1 )
				{
					return false;
				}
			}
			else
			{
				// Read five bytes.
				if (bufferedInput.available() != 5)	
				{
					return false;	
				}
				if ( (c & 0x3F) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 3 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 0 )
				{
					return false;
				}
				if ( (c = bufferedInput.read()) != 1 )
				{
					return false;
				}
			}
		}
		finally
		{
			bufferedInput.reset();
		}
		// Test type.
		return true;
	}

	/**
	 * Peeks up to six bytes. A first byte other than 22, or a second byte other than 3, gives
	 * true. Otherwise three bytes are skipped and the sixth decides: 0 or 1 gives true, 2 or
	 * anything else gives false. For example, 22, 3, 1, 0, 74, 2 yields false. Early end of stream
	 * gives false, and the stream is always rewound.
	 */
	public final boolean isServerHelloV2()
	throws IOException
	{
		// Mark.
		bufferedInput.mark(6);
		try
		{
			int c;
			// Read first byte.
			c = bufferedInput.read();
			if (c == -1)
			{
				return false;
			}
			if (c != 22)
			{
				return true;
			}
			// Read second byte.
			c = bufferedInput.read();
			if (c == -1)
			{
				return false;
			}
			if (c != 3)
			{
				return true;
			}
			// Read the three first bytes in body-length.
			if (bufferedInput.read() == -1)
			{
				return false;
			}
			if (bufferedInput.read() == -1)
			{
				return false;
			}
			if (bufferedInput.read() == -1)
			{
				return false;
			}
			// Read message-type byte.
			c = bufferedInput.read();
			if (c == -1)
			{
				return false;
			}
			if (c == 2)
			{
				return false;
			}
			if (c == 0 ||
				c == 1)
			{
				return true;
			}
		}
		finally
		{
			bufferedInput.reset();
		}
		// Test type.
		return false;
	}

	protected ServerHelloV2 readServerHelloV2 ()
	throws IOException
	{
		return
		recordCipher.readServerHelloV2(bufferedInput);
	}

	public Message receive ()
	throws IOException
	{
		// Get entire messageIn.
		receiveMessage();
		// Let's return it.
		return (Message.inputInstance(
			    recordCipher.getTypeIn(),
				byteInput));

	}

	/**
	 * Non-handshake records are returned as plain messages. Handshake records are parsed with the
	 * session and connection state, and the bytes they used are taken from byteInput for the
	 * history.
	 */
	public Message receive (HandshakeParams hands)
	throws IOException
	{
		// Get entire messageIn.
		receiveMessage();
		// Let's return it.
		if (recordCipher.getTypeIn() != 22)
		{
			return Message.inputInstance(
			    recordCipher.getTypeIn(),
				byteInput);
		}
		// Turns on the stream's record mode, so that getOSBufferAndReset below can hand over this
		// message's bytes for the history.
		byteInput.setRecordOS(true);
		HandshakeMessage handMsgIn = (HandshakeMessage)Message.inputInstance(
			    recordCipher.getTypeIn(),
				byteInput,
			    recordCipher.getProtocolVersionIn(),
				recordCipher.getSessionState(),
				recordCipher.getConnectionState(),
				hands);
		// Hello-request (0) is not part of the handshake history.
		if (handMsgIn.getBody().getHandshakeType() !=
		         	   HandshakeBody.HELLO_REQUEST) {
			hands.addMessage(byteInput.getOSBufferAndReset());
		}
		if (recordCipher.getSessionState().getDebug()) {
			recordCipher.getSessionState().debugln(
						"received: " + handMsgIn.getBody());
		}
		return (handMsgIn);
	}

	/**
	 * Loops until plaintext is pending. While the current record is handshake and a full header of
	 * another handshake record is already buffered, it keeps reading, so handshake messages spread
	 * over adjacent records end up in one stream.
	 */
	public void receiveMessage ()
	throws IOException
	{
		byte [] b;
		// Check status.
		checkStatus();
		// Get entire message.
		while ( byteInput == null
			|| byteInput.available() == 0
			||
            (
		bufferedInput.available() >= 5 &&
        recordCipher.getTypeIn() == 22 &&
        recordCipher.getTypeIn()
		 == RecordCipherText.getType(bufferedInput)
			)
			)
		{
			// Receive a record.
			recordCipher.input(bufferedInput);
			// Get dataIn.
			b = recordCipher.getDataIn();
			// Set dataIn, if necessary.
			if ( byteInput != null ) {
				byteInput.add(b);
			}
			else {
				// The first record creates the stream and links it back to this layer; later
				// records are appended to it.
				byteInput = new SSLByteArrayInputStream(b);
				byteInput.setRecordLayer(this);
			}
		}
	}

	/**
	 * Reads one V2 record only when no plaintext is pending. Every parsed message, whatever its
	 * type, is added to the history.
	 */
	public Message receiveV2 (HandshakeParams hands)
	throws IOException
	{
		byte [] b;
		// Check status.
		checkStatus();
		// Get entire message.
		if ( byteInput == null || byteInput.available() == 0 )
		{
			// Receive a record.
			recordCipher.inputV2(bufferedInput);
			// Get dataIn.
			b = recordCipher.getDataIn();
			// Set dataIn, if necessary.
			if ( byteInput != null ) {
				byteInput.add(b);
			}
			else {
				byteInput = new SSLByteArrayInputStream(b);
				byteInput.setRecordLayer(this);
			}
		}
		byteInput.setRecordOS(true);
		Message handMsgIn = Message.inputInstance(
			    recordCipher.getTypeIn(),
				byteInput,
			    recordCipher.getProtocolVersionIn(),
				recordCipher.getSessionState(),
				recordCipher.getConnectionState(),
				hands);
		hands.addMessage(byteInput.getOSBufferAndReset());
		if (recordCipher.getSessionState().getDebug()) {
			recordCipher.getSessionState().debugln(
						"received: " + handMsgIn);
		}
		return (handMsgIn);
	}

	public void send (Message msg)
	throws IOException
	{
		// Send message.
		sendMessage(msg.getType(), Utils.toBytes(msg));
	}

	public void send (Message msg, HandshakeParams hands)
	throws IOException
	{
		// Send message.
		int type = msg.getType();
		byte [] b = Utils.toBytes(msg);
		sendMessage(type, b);
		// Record handshake messages (22) other than hello-request (0).
		if ( type == 22
			 && ((HandshakeMessage)msg).getBody().getHandshakeType()
			 	    != HandshakeBody.HELLO_REQUEST )
		{
			hands.addMessage(b);
		}
	}

	/**
	 * The buffer is reset even when it was empty, and typeBuffer is left as it was.
	 */
	public void sendBufferedMessages ()
	throws IOException
	{
		// Send messages.
		if ( messageBuffer.size() > 0 )
		{
			sendMessage(typeBuffer, messageBuffer.toByteArray());
		}
		// Reset.
		messageBuffer.reset();
	}

	public void sendClientHelloV2 (ClientHelloV2 cHello,
								   HandshakeParams hands)
	throws IOException
	{
		// Add bytes to history.
		UnsyncByteArrayOutputStream b = new UnsyncByteArrayOutputStream(
										cHello.length());
		// The ClientHello is serialized once for the history and then written separately by the
		// cipher.
		cHello.output(b);
		hands.addMessage(b.toByteArray());
		// Send clientHelloV2 message.
		recordCipher.outputClientHelloV2(bufferedOutput, cHello);
	}

	private void sendMessage(int type, byte [] b)
	throws IOException
	{
		byte [] temp;
		int offset, i;
		// Check status.
		checkStatus();
		// Send message.
		try
		{
			// Fragment message.
			offset = 0;
			// Sends (length-1)/MAX_LENGTH full fragments, then the rest as a final fragment. A
			// message of exactly MAX_LENGTH gives 0 full fragments plus one final fragment of
			// MAX_LENGTH; 2*MAX_LENGTH+1 gives 2 plus 1. An empty message gives (-1)/MAX_LENGTH =
			// 0 in Java, so one empty fragment is still sent.
			for (i = 0; i < ( (b.length-1)
						  	   / RecordPlainText.MAX_LENGTH ); i++)
			{
				// Copy fragment to temporary buffer.
				System.arraycopy(b, offset, fragmentBuffer, 0,
						  		 RecordPlainText.MAX_LENGTH);
				// Set offset.
				offset += RecordPlainText.MAX_LENGTH;
				// Encode fragment.
				recordCipher.updateOut(type, fragmentBuffer);
				// Encrypt and output fragment.
				recordCipher.output(bufferedOutput);
			}
			// Copy fragment to temporary buffer.
			temp = new byte [b.length - offset];
			// The final fragment gets an array of its exact length, unlike the reused
			// fragmentBuffer, which each loop pass overwrites only after the previous fragment was
			// output.
			System.arraycopy(b, offset, temp, 0,
							 b.length - offset);
			// Encode fragment.
			recordCipher.updateOut(type, temp);
			// Encrypt and output fragment.
			recordCipher.output(bufferedOutput);
			// Send all outputBuffer.
			bufferedOutput.flush();
		}
		catch (CipherException e)
		{
			// Throw an exception.
			AlertException ex = new AlertException(e.toString(),
		 				AlertException.TLS1,
						new Alert(
            	        	Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
			// One cipher failure is reported as an internal_error alert for TLS 1 and a
			// handshake_failure alert for SSL 3.
			ex.addAlert(AlertException.SSL3,
						new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw ex;			
		}		
	}

	public final void setCloseSent (boolean closeSent) {
		this.closeSent = closeSent;
	}

	public final void setIS (InputStream in) {
		bufferedInput = new BufferedInputStream(in);
		// The raw stream is kept apart from the buffered wrapper so getIS can return it.
		bufferedInput.mark(1);
		// Input Pointer.
		socketInputStream = in;
	}

	public final void setOS (OutputStream out) {
		// Output is buffered in 256 bytes; sendMessage flushes after each message.
		bufferedOutput = new BufferedOutputStream(
							out, OUTPUT_BUFFER_SIZE);
		// Output Pointer.
		socketOutputStream = out;
	}

	public final void setProtocolVersionOut (ProtocolVersion protocolVersion) {
		recordCipher.setProtocolVersionOut(protocolVersion);	
	}

	/**
	 * The outgoing protocol version is taken from the params before they are stored in the session
	 * state.
	 */
	public final void setSessionParams (SessionParams params)
	throws IOException
	{
		// Set protocol-version.
		recordCipher.setProtocolVersionOut(
											params.getProtocolVersion());
		// Set in sessionState.
		getSessionState().setSessionParams(params);
	}

	public final void setStatus (int status) {
		this.status = status;
	}
}
