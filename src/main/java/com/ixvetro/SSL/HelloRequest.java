package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * This class implements <code>HelloRequest</code> defined in the Handshake protocol 
 * specification. You should be able to perform handshake processing by sending and 
 * receiving data using instances of SSLSocket and SSLServerSocket. However if you are 
 * implementing a different handshake strategy you will have to work with these directly.
 * @see HandshakeMessage
 * @see HandshakeBody
 * @see SSLSocket
 */
final class HelloRequest extends HandshakeBody {

	/**
	 * The body is empty, so as a HandshakeMessage this is 4 bytes: type 0 and a 24-bit length of
	 * 0.
	 */
	public HelloRequest() {
        
		// this message has no body
	}

	/** Gets the handshake type. This is a single byte to be sent as part of the handshake 
    * header.
    * @return The handshake type.
    */   
	public int getHandshakeType() {
                
		return HELLO_REQUEST;
	}

	/**
	 * There is nothing to consume; inputInstance creates this body without reading from the
	 * stream.
	 */
	public void input(InputStream inStream) throws IOException {

		// no body to input
	}

	public int length() {
    
		// this message has no body
		return 0;
	}
    
	public void output(OutputStream outStream) throws IOException {
    	
		// no body to output
	}
    
	public String toString() {
		return "Hello Request";
	}
}
