package com.ixvetro.SSL;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;

/** 
 * This class contains the parameters particular to a session that are not negotiated but 
 * are required while carrying out the handshake.
 * @see HandshakeMessage
 */
class HandshakeParams {

	private SSLCrypto sslCrypto;
    
	/** Client/Server Key exchange messages. */
	private PrivateKey tempPrivateKey;

	private byte[] messageRecorded;

	/** Record of the handshake messages exchanged so far. */
	private UnsyncByteArrayOutputStream messageRecordedOS;

	/** Whether we are the client doing the handshake. */
	private boolean client;

	/** certRequested for client only. */
	private boolean certRequested;
	private SSLParams params;
    
	/** Latest client version, used in verifying premaster secret in Client key exchange 
    * for clients of version 3. */
	private ProtocolVersion latestClientVersion;
    
	// the name of the server
	// Used only by client
	private String serverName;
	private RandomBitsSource rbs;

	/** Create HandshakeParams instance. 
    * @param params SSL parameters.
    * @param client If true this is a client connection. If false this is a server 
    * connection.
    * @param sslCrypto Cryptographic implementation to be used.
    * @throws IOException Thrown when there is an error setting up the RNG.
    */    
	public HandshakeParams(SSLParams params, boolean client, SSLCrypto sslCrypto) throws IOException {
		// client and sslCrypto must be set before setParams, because it reads both.
		this.client = client;
		this.sslCrypto = sslCrypto;
		setParams(params);
		messageRecordedOS = new UnsyncByteArrayOutputStream();
	}
    
	/**	Checks whether the protocol version is acceptable.
	 * @param version protocol version to check
	 * @return true if the protocol version is acceptable.
    */    
	public final boolean acceptableVersion(ProtocolVersion version) throws SSLException {
		// SSL3 is accepted only when SSL3 is allowed. TLS1, or any other version with major 3 or
		// higher, is accepted when either TLS1 or SSL3 is allowed. A version below major 3 is
		// never accepted here.
		int major = version.getMajor();
		int minor = version.getMinor();
        
		if (version.equals(ProtocolVersion.SSL3) && params.getAllowSSL3()) {
			return true;
		} else if (version.equals(ProtocolVersion.TLS1) && (params.getAllowTLS1() || params.getAllowSSL3())) {
			return true;
		} else if (!version.equals(ProtocolVersion.SSL3) && major >= 3 && (params.getAllowTLS1() || params.getAllowSSL3())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appends to the transcript that Finished and CertificateVerify are computed over. A write
	 * failure becomes a fatal alert: internal_error for TLS1, and handshake_failure for SSL3,
	 * which defines no internal_error alert.
	 */
	public final void addMessage(byte[] msg) throws IOException {
		try {
			messageRecordedOS.write(msg);
		} catch (IOException e) {
			AlertException alertError = new AlertException(e.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
			alertError.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw alertError;
		}
	}

	/** Whether the server has requested certification from the client.
    * @return true if the server has requested client certification.
    */   
	public final boolean getCertRequested() {
		return certRequested;
	}

	public final ProtocolVersion getLatestClientVersion() {
		return latestClientVersion;
	}

	/**
	 * Covers only the messages added so far, so a message added after this call is not part of a
	 * value computed from it.
	 */
	public final byte[] getMessageRecord() {
		return messageRecordedOS.toByteArray();
	}

	/** Based on the client request select the protocol version for future communication.
	 * @param version protocol version proposed by the peer
	 * @return protocol version selected
    * @throws SSLException thrown when the protocol version is unacceptable.
    */    
	public final ProtocolVersion getProtocolVersionServer(ProtocolVersion version) throws SSLException {
		// Picks the highest allowed version that the peer's offer reaches. For example, an offer
		// of 3.1 with TLS1 allowed gives TLS1. An offer of 3.0 gives SSL3 if allowed, else SSL2 if
		// allowed, otherwise a fatal alert.
		int major = version.getMajor();
		int minor = version.getMinor();

		if (params.getAllowTLS1() && major >= 3 && minor >= 1) {
			return ProtocolVersion.TLS1;
		} else if (params.getAllowSSL3() && major >= 3 && minor >= 0) {
			return ProtocolVersion.SSL3;
		} else if (params.getAllowSSL2() && major >= 2 && minor >= 0) {
			return ProtocolVersion.SSL2;
		} else {
			AlertException exception = new AlertException("Unacceptable protocol version", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.PROTOCOL_VERSION));
			// TLS1 peers get protocol_version; SSL3 peers get handshake_failure, since SSL3
			// defines no protocol_version alert.
			exception.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));           
			throw exception;
		}
	}
    
	/** Gets the random bits source associated with this session.
    * @return RandomBitsSource for this session.
    */   
	public final RandomBitsSource getRNG() {
		return rbs;
	}

	/** Gets the SSLCrypto associated with this session.
    * @return SSLCrypto for this session.
    */   
	public final SSLCrypto getSSLCrypto() {
		return sslCrypto;
	}

	/** Gets the SSLParams for this session.
    * @return SSLParams for this session.
    */   
	public final SSLParams getSSLParams() {
		return params;
	}

	/** Gets the name of the server being communicated with. This is only valid when this 
    * the client end of a connection. This should be identical to the name in the server 
    * certificate.
    * @return Server name.
    */   
	public final String getServerName() {
		return serverName;
	}

	/** Whether this the client in the connection.
    * @return True if this is the client and false if it is the server.
    */   
	public final boolean isClient() {
		return client;
	}

	/** Sets the <code>certRequested</code> field of this object.
    * @param certRequested Whether the server has requested a certificate from the client.
    */ 
	public final void setCertRequested(boolean certRequested) {
		this.certRequested = certRequested;
	}

	/** Set whether this is the client side of the connection.
    * @param client True if this is the client and false if this is the server.
    */ 
	public final void setClient(boolean client) {
		this.client = client;
	}

	public final void setLatestClientVersion(ProtocolVersion version) {
		latestClientVersion = version;
	}

	/** Sets the SSLParams for this object.
    * @param sslParams SSL parameters.
    * @throws IOException Thrown when there is an error setting up the RNG.
    */   
	public final void setParams(SSLParams sslParams) throws IOException {
		params = sslParams;
		// The random source is rebuilt from the new params. On the client, the latest client
		// version starts at the configured version; on the server it stays null until it is set
		// from the peer.
		rbs = sslCrypto.getRBS(sslParams.getRNG());
		latestClientVersion = client ? sslParams.getProtocolVersion() : null;
	}

	/** Sets the SSLParams for this object.
    * @param sslParams SSL parameters.
    */   
	public final void setSSLParams(SSLParams sslParams) {
		// Unlike setParams, this leaves the random source and the latest client version unchanged.
		params = sslParams;
	}

	/** Sets the name of the server for this connection. This must be the same as the name of 
    * the server associated with the client base certificate. Used only for clients.
    * @param name Name of the server to communicate with.
    */   
	public final void setServerName(String name) {
		serverName = name;
	}
    
	/** Checks whether a Cipher Suite is in the list of suites supported by this side. 
    * @param cs Cipher Suite.
    * @return Whether the Cipher Suite is supported.
    */ 
	public final boolean supportedCS(short cs) {        
		// Checks against the list that belongs to this side's role.
		short[] suites = null;
        
		if (client) {
			suites = params.getClientCipherSuites();
		} else {
			suites = params.getServerCipherSuites();
		}
        
		return supportedCS(suites, cs);
	}
    
	/**
	 * Linear scan. An empty list gives false; a null list throws NullPointerException.
	 */
	public final boolean supportedCS(short[] suites, short cs) {
        
		boolean supported = false;
        
		for (int i = 0; i < suites.length; i++) {
			if (cs == suites[i]) {
				supported = true;
				break;
			}
		}       
		return supported;
	}
}
