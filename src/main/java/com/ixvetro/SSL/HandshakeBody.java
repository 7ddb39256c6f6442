package com.ixvetro.SSL;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * This class represents a part of an <code>HandshakeMessage</code>. You should not need to 
 * access this class directly unless you are implementing new handshake strategies.
 * @see HandshakeMessage
 */
abstract class HandshakeBody 
        implements Streamable {

	/** Handshake type for the <code>HelloRequest</code> message.
    * Defined in Handshake protocol specification. */
	public static final int HELLO_REQUEST = 0;

	/** Handshake type for the <code>ClientHello</code> message.
    * Defined in Handshake protocol specification. */
	public static final int CLIENT_HELLO = 1;

	/** Handshake type for the <code>ServerHello</code> message.
    * Defined in Handshake protocol specification. */
	public static final int SERVER_HELLO = 2;

	/** Handshake type for the <code>Certificate</code> message.
    * Defined in Handshake protocol specification. */
	public static final int CERTIFICATE = 11;

	/** Handshake type for the <code>ServerKeyExchange</code> message.
    * Defined in Handshake protocol specification. */
	public static final int SERVER_KEY_EXCHANGE = 12;

	/** Handshake type for the <code>CertificateRequest</code> message.
    * Defined in Handshake protocol specification. */
	public static final int CERTIFICATE_REQUEST = 13;

	/** Handshake type for the <code>ServerDone</code> message.
    * Defined in Handshake protocol specification. */
	public static final int SERVER_DONE = 14;

	/** Handshake type for the <code>CertificateVerify</code> message.
    * Defined in Handshake protocol specification. */
	public static final int CERTIFICATE_VERIFY = 15;

	/** Handshake type for the <code>ClientKeyExchange</code> message.
    * Defined in Handshake protocol specification. */
	public static final int CLIENT_KEY_EXCHANGE = 16;

	/** Handshake type for the <code>Finished</code> message.
    * Defined in Handshake protocol specification. */
	public static final int FINISHED = 20;
                
	/** Gets the handshake type. This is a single byte to be sent as part of the handshake 
    * header.
    * @return The handshake type.
    */   
	public abstract int getHandshakeType();

	/** Retrieves the body data for a handshake message from an input stream.
    * @param inStream Stream to read handshake body from.
    * @throws IOException Thrown when there is an error reading from the stream.
    */  
	public abstract void input(InputStream inStream) throws IOException;
    
	/**
	 * Builds a body from the type byte and 24-bit length of a header that has already been read.
	 * Only the three hello types are handled because none of them needs session or connection
	 * state. Any other type, including -1 from an exhausted stream, raises a fatal
	 * handshake_failure alert.
	 */
	static HandshakeBody inputInstance(InputStream in, int type, int length) throws IOException {
        HandshakeBody result;
	    
		switch (type) {
			case HELLO_REQUEST:
				result = new HelloRequest();
				break;
			case CLIENT_HELLO:
				// Only ClientHello is given the declared length; the other bodies read just their
				// own fields.
				result = new ClientHelloV3(in, length);
				break;
			case SERVER_HELLO:
				result = new ServerHello(in);
				break;
			default:
				throw new AlertException("Unexpected or unrecognized message" + type, AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		}             

		return result;
	}

	/**
	 * Full parser, used once session, connection and handshake state exist. Each case reads from
	 * the stream positioned just after the 4-byte header, so a body must consume exactly what its
	 * own fields describe.
	 */
	static HandshakeBody inputInstance(InputStream in, int type, int length, ProtocolVersion version, SessionState sessionState, ConnectionState connState, HandshakeParams handParams) throws IOException {
		HandshakeBody result;
	    	    	
		switch (type) {
			case HELLO_REQUEST:
				result = new HelloRequest();
				break;
			case CLIENT_HELLO:
				result = new ClientHelloV3(in, length);
				break;
			case SERVER_HELLO:
				result = new ServerHello(in);
				break;
			case CERTIFICATE:                
				if (handParams.isClient()) {
					result = new SSLCertificate(handParams.getSSLParams().getRootCAFingerprints(), handParams.getServerName(),
					                                        handParams.getSSLCrypto(), in);
				} else {
					result = new SSLCertificate(handParams.getSSLParams().getRootCAFingerprints(), handParams.getServerName(),
					                                        handParams.getSSLCrypto(), in);
				}
				break;
			case SERVER_KEY_EXCHANGE:
				// The randoms go in own-then-peer order, and the peer certificate must already be
				// stored in the session state.
				result = new ServerKeyExchange(sessionState.getPendingCS(), connState.getOwnRandom(),
				                                           connState.getPeerRandom(), sessionState.getPeerCert(), handParams.getSSLCrypto(), in);
				break;
			case CERTIFICATE_REQUEST:
				result = new CertificateRequest(in);
				break;
			case SERVER_DONE:
				result = new ServerHelloDone(in);
				break;
			case CERTIFICATE_VERIFY:
				// getPeerCert() must be non-null here, because its public key is used to check the
				// peer's signature.
				CertificateVerify certVerify = CertificateVerify.getCertificateVerify(version);
				certVerify.initialize(handParams.getMessageRecord(), sessionState.getMasterSecret(),
				                                  sessionState.getPeerCert().getPublicKey(), handParams.getSSLCrypto(), in, sessionState);
				result = certVerify;
				break;
			case CLIENT_KEY_EXCHANGE:
				ClientKeyExchange clientKeyExchange;
	    	    	
				// key exchange type 2 is Diffie-Hellman
				if (sessionState.getPendingCS().getKeyExchange() != CipherSpec.DH) {
					// The configured temporary key replaces the certificate key only when three
					// things hold: the pending write cipher is exportable, the certificate's RSA
					// modulus is longer than that cipher's maximum exportable key size, and a
					// temporary key exists. Because of the cast, a certificate whose key is not
					// RSA throws ClassCastException here.
					PrivateKey sk = null;                    
	    	    	
					// Check for Server Temporary Key
					if (sessionState.getPendingCS().getWriteCipher().getIsExportable()
					                    && (Utils.length(((RSAPublicKey)sessionState.getCert().getBottomCert().getPublicKey()).getModulus()) > sessionState.getPendingCS().getWriteCipher().getMaxExportableKeySize())
					                    && (handParams.getSSLParams().getTempKey() != null))
					{
						sk = handParams.getSSLParams().getTempKey();
					} else {
						sk = sessionState.getCert().getPrivateKey();
					}
	    	    
					clientKeyExchange = ClientKeyExchange.getClientKeyExchange(version);
					clientKeyExchange.initialize(sessionState.getPendingCS(), handParams.getLatestClientVersion(), sk, length, handParams.getRNG(), handParams.getSSLCrypto(), handParams.getSSLParams().getPMSCompatibility(), in);
				} else {
					// The Diffie-Hellman path passes no private key.
					clientKeyExchange = ClientKeyExchange.getClientKeyExchange(version);
					clientKeyExchange.initialize(sessionState.getPendingCS(), handParams.getLatestClientVersion(), handParams.getRNG(), handParams.getSSLCrypto(), handParams.getSSLParams().getPMSCompatibility(), in);
				}
				result = clientKeyExchange;
				break;
			case FINISHED:
				// The received Finished was made by the peer, so the sender flag is the opposite
				// of this side's role. TLS1 uses FinishedV31; every other version uses FinishedV3.
				if (version.equals(ProtocolVersion.TLS1)) {
					result = new FinishedV31(!handParams.isClient(), handParams.getMessageRecord(),
					                                     sessionState.getMasterSecret(), handParams.getSSLCrypto(), in);
				} else {
					result = new FinishedV3(!handParams.isClient(), handParams.getMessageRecord(),
					                                    sessionState.getMasterSecret(), handParams.getSSLCrypto(), in);
				}
				break;
			default:
				// A type that is unknown here, or -1 from end of stream, is a fatal
				// handshake_failure.
				throw new AlertException("Unrecognized type" + type, AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		}             

		return result;
	}

	/** Gets the size of the body in bytes.
    * @return The body size.
    */
	public abstract int length();

	/** Sends the body data to an output stream.
    * @param outStream Stream to write handshake body to.
    * @throws IOException Thrown when there is an error writing to the stream.
    */
	public abstract void output(OutputStream outStream) throws IOException;
                
	public abstract String toString();
}
