package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * This class implements the structure for <code>HandshakeMessage</code> defined in the 
 * Handshake protocol specification. You should be able to perform handshake processing just 
 * by sending and receiving data using instances of SSLSocket and SSLServerSocket. However 
 * if you are implementing a different handshake strategy you will have to work with these 
 * directly.
 * @see HandshakeBody 
 * @see ClientKeyExchange
 * @see CertificateRequest
 * @see ClientHello
 * @see FinishedV3
 * @see HelloRequest
 * @see ServerKeyExchange
 * @see CertificateVerify
 * @see ServerHello
 * @see ServerHelloDone
 */
class HandshakeMessage
        extends Message {
            
	/** The record type associated with a handshake message.
    * Defined in Handshake protocol specification. */
	private final static int type = 22;
    
	// One of the handshake body objects, such as ClientHello, ServerHello, etc.
	/** Content of this handshake message.
    * Defined in Handshake protocol specification. */
	private HandshakeBody body;
 
	/** Constructor that retrieves all the data sent as part of a handshake request.
    * @param inStream Stream to read handshake body from.
    * @throws IOException Thrown when there is a problem reading from the stream.
    */
	public HandshakeMessage(InputStream inStream) throws IOException {
        
		// The header is one type byte followed by a 24-bit body length. read() returns -1 at end
		// of stream, and inputInstance rejects that as an unknown type.
		int itype = inStream.read();
		int hlen = Utils.input24bit(inStream);
        
		body = HandshakeBody.inputInstance(inStream, itype, hlen);
	}

	/**
	 * Same header parsing, but also passes the state needed for message types beyond the hello
	 * messages.
	 */
	public HandshakeMessage(InputStream in, ProtocolVersion version, SessionState sessionState, ConnectionState connState, HandshakeParams handParams) throws IOException {
		int itype = in.read();
		int hlen = Utils.input24bit(in);        

		body = HandshakeBody.inputInstance(in, itype, hlen, version, sessionState, connState, handParams);
	}

	/** Constructor that takes the body this message should contain. 
    * @param newBody Handshake body.
    */
	public HandshakeMessage(HandshakeBody newBody) {
		body = newBody;
	}

	/** Get the handshake body.
    * @return Handshake body.
    */   
	public HandshakeBody getBody() {
		return body;
	}

	/** Gets the handshake type. 
    * @return The handshake type.
    */  
	public int getType() {
		// Returns record content type 22, not the handshake type of the body.
		return type;
	}
    
	/** Read data from the input stream. This is not supported through this method. 
    * Constructor <code>HandshakeMessage(InputStream in)</code> must be used instead.
    */
	public void input(java.io.InputStream inStream) throws java.io.IOException {
		// Parsing happens only in the constructors, which need the header already split off.
		throw new RuntimeException("Invalid use of HandshakeMessage.input");
	}

	/** Gets the size of the Handshake message in bytes.
    * @return The message size.
    */
	public int length() {
        
		int result = 0;
        
		// For example, a 38-byte body gives 4 + 38 = 42 bytes.
		result += 4; // body_type + length
		result += body.length();
        
		return result;
	}
    
	public void output(OutputStream out) throws IOException {
        
		// Must match length(): a type byte, a 24-bit length, then the body.
		out.write(body.getHandshakeType());
		Utils.output24bit(body.length(), out);
		body.output(out);
	}
    
	public String toString() {
		return "Handshake message: " + body;
	}
}
