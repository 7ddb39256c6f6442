/*
 * Runs the hello phase of a connection and then hands the rest to a version-specific handshake
 * that shares the same Record, SessionState and HandshakeParams. startHandshake and
 * startRenegotiation both go through run, which picks the client or server path, tracks the
 * in-progress and performed flags, and sends the alert of any AlertException before rethrowing it.
 * The client path picks a session to offer, sends a V2 or V3 hello and checks the ServerHello. The
 * server path obtains the ClientHello, picks a version and either resumes a cached session or
 * chooses a suite and certificate. Either side may hand an SSL 2.0 peer to the socket, and new
 * sessions are cached afterwards.
 */
package com.ixvetro.SSL;

import java.io.IOException;

/* 
 * Starts the handshake of an SSLSocket: exchanges the hello messages, picks the protocol
 * version, then lets a HandshakeV3 (SSL 3.0) or HandshakeV31 (TLS 1.0) run the rest.
 * 
 * @see SSLSocket
 */
class Handshake {

	private Record record;
	private HandshakeParams handshakeParams;
	private SSLCrypto sslCrypto;
	private SSLSocket socket;
	/**
	 * Kept after the handshake so that erase can wipe its secrets; it stays null when an SSL 2.0
	 * peer was handed to the socket.
	 */
	private HandshakeV3 handshakeV3;
	/** A ClientHello already received by the server socket, answered by the next renegotiation. */
	private Message clientHello;
	/**
	 * True only while run is executing; the finally block clears it even when the handshake fails.
	 */
	private boolean inProgress;
	/**
	 * Set only when a run completes without an exception, and never cleared afterwards.
	 */
	private boolean performed;

	public Handshake(Record record, SSLParams params, boolean client, SSLCrypto sslCrypto, SSLSocket socket) throws IOException {
		// The extra constructor arguments are not stored; client() reads the server name and port
		// from the socket each time it runs.
		this(record, params, null, -1, client, sslCrypto, socket);
	}

	/**
	 * The server name and port are taken from the socket when the handshake starts, so that an
	 * SSLTunneledSocket names the real server rather than its proxy.
	 */
	public Handshake(Record record, SSLParams params, String serverName, int port, boolean client, SSLCrypto sslCrypto, SSLSocket socket) throws IOException {
		this.record = record;
		this.sslCrypto = sslCrypto;
		this.socket = socket;
		handshakeParams = new HandshakeParams(params, client, sslCrypto);
	}

	public HandshakeParams getHandshakeParams() {
		return handshakeParams;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public boolean isPerformed() {
		return performed;
	}

	public void setClientHello(Message clientHello) {
		this.clientHello = clientHello;
	}

	/** Performs the first handshake of the connection. */
	public void startHandshake() throws IOException {
		run(false, null);
	}

	/**
	 * Performs a new handshake over the open connection. A server that was not handed the client's
	 * ClientHello asks for one with HelloRequest.
	 */
	public void startRenegotiation(boolean clientHelloGiven, RecordInputStream recordIS) throws IOException {
		// Only a server that lacks the client's hello sends HelloRequest; a client, or a server
		// that was handed the hello, starts its own hello exchange at once.
		if (!handshakeParams.isClient() && !clientHelloGiven) {
			record.send(new HandshakeMessage(new HelloRequest()), handshakeParams);
			if (record.getSessionState().getDebug()) {
				record.getSessionState().debugln("HelloRequest sent");
			}
		}
		run(true, recordIS);
	}

	public void erase() {
		if (handshakeV3 != null) {
			handshakeV3.erase();
		}
		handshakeV3 = null;
		clientHello = null;
	}

	private void run(boolean renegotiation, RecordInputStream recordIS) throws IOException {
		inProgress = true;
		try {
			if (handshakeParams.isClient()) {
				client(renegotiation, recordIS);
			} else {
				server(renegotiation, recordIS);
			}
			performed = true;
		} catch (AlertException e) {
			// The alert goes out before the exception travels on, so the peer learns the reason;
			// other IOExceptions leave without any alert.
			HandshakeV3.sendAlert(record, e);
			throw e;
		} finally {
			inProgress = false;
		}
	}

	private void client(boolean renegotiation, RecordInputStream recordIS) throws IOException {
		SSLParams params = handshakeParams.getSSLParams();
		SessionState sessionState = record.getSessionState();
		String serverName = socket.getServerName();
		int port = socket.getPort();
		// Stored so that verifyCertificate can compare it with the certificate's common name when
		// host name checking is on.
		handshakeParams.setServerName(serverName);

		// the session to resume: the one given in the parameters or the cached one, or on
		// renegotiate() the current one
		SessionParams resume = null;
		// On renegotiation nothing is looked up, and the session ID already held in the session
		// state is offered as is.
		if (!renegotiation) {
			resume = params.getSessionParams();
			if (resume == null && params.getResumableSessions() && params.getClientSessionCache() != null) {
				resume = params.getClientSessionCache().getSession(serverName, port);
			}
			if (resume != null) {
				sessionState.setSessionParams(resume);
			}
		}
		SessionID offeredID = sessionState.getSessionID();
		// An empty ID counts as no offer, which also keeps the SSL 2.0 hello format available
		// below.
		if (offeredID != null && offeredID.isEmpty()) {
			offeredID = null;
		}

		ProtocolVersion version = params.getProtocolVersion();
		ClientHello hello;
		// The SSL 2.0 format is used only on the first handshake, with no session offered, and
		// only when the parameters ask for it.
		if (offeredID == null && !renegotiation && params.getUseV2Hello()) {
			hello = sendClientHelloV2(params, version);
		} else {
			ClientHelloV3 helloV3 = new ClientHelloV3(version, params.getClientCipherSuites(), handshakeParams.getRNG(), offeredID, sessionState);
			record.send(new HandshakeMessage(helloV3), handshakeParams);
			hello = helloV3;
		}
		// The own random is saved now because computeSecrets in the version handshake needs both
		// randoms for key derivation.
		record.getConnectionState().setOwnRandom(hello.getRandom());
		if (sessionState.getDebug()) {
			sessionState.debugln("ClientHello sent: " + hello);
		}

		// an SSL 2.0 server answers in SSL 2.0: the SSL2 plug-in takes over
		if (hello instanceof ClientHelloV2 && !record.isAlertType() && record.isServerHelloV2()) {
			if (record.isNoCipherErrorV2()) {
				throw new SSLException("The SSL 2.0 server has no cipher in common with the client");
			}
			socket.clientSwap((ClientHelloV2) hello, record.readServerHelloV2(), resume);
			return;
		}

		HandshakeBody body = HandshakeV3.receiveHandshake(record, handshakeParams, recordIS);
		if (body.getHandshakeType() != HandshakeBody.SERVER_HELLO) {
			throw HandshakeV3.unexpected(body);
		}
		ServerHello serverHello = (ServerHello) body;
		ProtocolVersion serverVersion = serverHello.getVersion();
		// The version must pass the parameters and also be exactly SSL 3.0 or TLS 1.0. The
		// exception carries a protocol_version alert for TLS 1.0 and handshake_failure for SSL
		// 3.0, and sendAlert picks between them by the output version.
		if (!handshakeParams.acceptableVersion(serverVersion)
				|| !serverVersion.equals(ProtocolVersion.SSL3) && !serverVersion.equals(ProtocolVersion.TLS1)) {
			AlertException ae = new AlertException("Unacceptable protocol version " + serverVersion, AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.PROTOCOL_VERSION));
			ae.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw ae;
		}
		short suite = serverHello.getCipherSuite();
		// The suite is checked against the list this client actually put in its hello, not against
		// the parameters in general.
		if (!handshakeParams.supportedCS(hello.getCipherSuites(), suite)) {
			throw new AlertException("Cipher suite not offered: " + Integer.toString(suite, 16), AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.ILLEGAL_PARAMETER));
		}
		// The record starts writing in the server's version before any further message is sent.
		record.setProtocolVersionOut(serverVersion);
		record.getConnectionState().setPeerRandom(serverHello.getRandom());

		// Resumption holds only when the server echoes the offered ID. If X is offered and X comes
		// back, the handshake is abbreviated; if Y comes back, Y is stored and both certificates
		// are cleared for a full handshake.
		boolean resumed = offeredID != null && offeredID.equals(serverHello.getSessionID());
		if (!resumed) {
			sessionState.setSessionID(serverHello.getSessionID());
			sessionState.setCert(null);
			sessionState.setPeerCert(null);
		}
		sessionState.setPendingCS(new CipherSpec(suite, serverVersion, sslCrypto));

		// The first argument of the last three constructor parameters is true for a full
		// handshake, that is, when the session was not resumed.
		handshakeV3 = serverVersion.equals(ProtocolVersion.TLS1)
			? new HandshakeV31(record, handshakeParams, hello, serverHello, !resumed, sslCrypto)
			: new HandshakeV3(record, handshakeParams, hello, serverHello, !resumed, sslCrypto);
		// The socket's stream is passed on so that application data arriving mid-renegotiation is
		// kept rather than treated as a handshake error.
		handshakeV3.recordIS = recordIS;
		handshakeV3.clientHandshake();

		// Only newly created sessions are added, keyed by the server name and port read from the
		// socket.
		if (!resumed && params.getResumableSessions() && params.getClientSessionCache() != null) {
			params.getClientSessionCache().addSession(serverName, port, record.getSessionParams());
		}
	}

	/**
	 * Sends the hello in SSL 2.0 record format, offering the SSL 3.0 / TLS 1.0 suites (and the SSL
	 * 2.0 cipher kinds when SSL 2.0 is allowed).
	 */
	private ClientHelloV2 sendClientHelloV2(SSLParams params, ProtocolVersion version) throws IOException {
		short[] suites = params.getClientCipherSuites();
		int[] ssl2Kinds = params.getAllowSSL2() ? params.getSSL2ClientCipherKinds() : new int[0];
		int[] kinds = new int[ssl2Kinds.length + suites.length];
		System.arraycopy(ssl2Kinds, 0, kinds, 0, ssl2Kinds.length);
		for (int i = 0; i < suites.length; i++) {
			// The SSL 2.0 kinds come first, then each 16-bit suite widened as unsigned. For
			// example, one SSL 2.0 kind and suites 0x0004 and 0x000A give three kinds: the kind, 4
			// and 10.
			kinds[ssl2Kinds.length + i] = suites[i] & 0xFFFF;
		}
		// The challenge length is 16 or 32 bytes, depending on the parameter, and every byte comes
		// from the handshake RNG.
		byte[] challenge = new byte[params.getSSL2Use16ByteChallenge() ? 16 : 32];
		handshakeParams.getRNG().randomBytes(challenge);

		ClientHelloV2 hello = new ClientHelloV2();
		hello.setVersion(version);
		hello.setCipherKinds(kinds);
		hello.setSessionID(new SessionID());
		hello.setChallengeData(challenge);
		if (params.getAllowSSL2()) {
			SSLSocket.supportsSSL2();
		}
		record.sendClientHelloV2(hello, handshakeParams);
		return hello;
	}

	private void server(boolean renegotiation, RecordInputStream recordIS) throws IOException {
		SSLParams params = handshakeParams.getSSLParams();
		SessionState sessionState = record.getSessionState();

		// the ClientHello: handed in, or in SSL 2.0 record format, or a handshake message
		ClientHello hello;
		if (clientHello != null) {
			// A hello read elsewhere has not yet entered the transcript, so its bytes are added
			// here before the Finished hashes depend on them.
			handshakeParams.addMessage(com.ixvetro.utils.Utils.toBytes(clientHello));
			hello = (ClientHello) ((HandshakeMessage) clientHello).getBody();
		} else if (!renegotiation && !record.isHandshakeType()) {
			Message m = record.receiveV2(handshakeParams);
			if (!(m instanceof ClientHelloV2)) {
				throw HandshakeV3.unexpected(m);
			}
			hello = (ClientHelloV2) m;
		} else {
			HandshakeBody body = HandshakeV3.receiveHandshake(record, handshakeParams, recordIS);
			if (body.getHandshakeType() != HandshakeBody.CLIENT_HELLO) {
				throw HandshakeV3.unexpected(body);
			}
			hello = (ClientHello) body;
		}

		ProtocolVersion clientVersion = hello.getVersion();
		// SSL 2.0 is chosen here only for a V2 hello from a client whose major version is below 3,
		// when SSL 2.0 is allowed. For example, a V2 hello asking for 3.1 goes to
		// getProtocolVersionServer.
		ProtocolVersion version = (hello instanceof ClientHelloV2 && clientVersion.getMajor() < 3 && params.getAllowSSL2())
			? ProtocolVersion.SSL2 : handshakeParams.getProtocolVersionServer(clientVersion);
		if (version.equals(ProtocolVersion.SSL2)) {
			// getProtocolVersionServer can still return SSL 2.0, but that is accepted only from a
			// hello that arrived in SSL 2.0 form.
			if (!(hello instanceof ClientHelloV2)) {
				AlertException ae = new AlertException("SSL 2.0 asked in an SSL 3.0 hello", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.PROTOCOL_VERSION));
				ae.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
				throw ae;
			}
			SSLSocket.supportsSSL2();
			socket.serverSwap((ClientHelloV2) hello);
			return;
		}
		handshakeParams.setLatestClientVersion(clientVersion);
		record.setProtocolVersionOut(version);
		record.getConnectionState().setPeerRandom(hello.getRandom());

		// resume the session the client offers if the cache still holds it
		SessionParams resume = null;
		ServerSessionCache cache = params.getServerSessionCache();
		// An empty offered ID skips the cache. A cached session is dropped when its version
		// differs from the chosen one or when the client no longer offers its suite, which forces
		// a full handshake.
		if (cache != null && !hello.getSessionID().isEmpty()) {
			resume = cache.getSession(hello.getSessionID());
			if (resume != null && (!resume.getProtocolVersion().equals(version)
					|| !handshakeParams.supportedCS(hello.getCipherSuites(), resume.getCipherSuite()))) {
				resume = null;
			}
		}

		ServerHello serverHello;
		if (resume != null) {
			sessionState.setSessionParams(resume);
			// Echoing the cached session ID is what makes the client treat the handshake as
			// resumed.
			serverHello = new ServerHello(version, resume.getCipherSuite(), resume.getSessionID(), handshakeParams.getRNG());
		} else {
			// the first of the server's suites that the client offers and a certificate can serve
			int suite = -1;
			SSLCertificate cert = null;
			short[] suites = params.getServerCipherSuites();
			// The search walks the suites in the server's order and stops at the first match. For
			// each suite the DSA certificate is used if it fits, else the main one. For example,
			// with server suites A and B and a client offering only B, B is chosen along with the
			// certificate that fits it.
			for (int i = 0; i < suites.length && suite == -1; i++) {
				cert = params.getServerCertDSA() != null && CipherSpec.matches(suites[i], params.getServerCertDSA())
					? params.getServerCertDSA() : params.getServerCert();
				if (handshakeParams.supportedCS(hello.getCipherSuites(), suites[i]) && CipherSpec.matches(suites[i], cert)) {
					suite = suites[i];
				}
			}
			if (suite == -1) {
				throw new AlertException("No cipher suite in common", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			}
			CipherSpec pendingCS = new CipherSpec(suite, version, sslCrypto);
			sessionState.setPendingCS(pendingCS);
			// A new session gets a fresh random ID, and no peer certificate is known yet.
			sessionState.setSessionID(new SessionID(handshakeParams.getRNG()));
			// Anonymous suites store no certificate, and serverHandshake then sends none.
			sessionState.setCert(pendingCS.getServerCertType() == CipherSpec.ANON ? null : cert);
			sessionState.setPeerCert(null);
			serverHello = new ServerHello(version, (short) suite, sessionState.getSessionID(), handshakeParams.getRNG());
		}
		record.getConnectionState().setOwnRandom(serverHello.getRandom());

		handshakeV3 = version.equals(ProtocolVersion.TLS1)
			? new HandshakeV31(record, handshakeParams, hello, serverHello, resume == null, sslCrypto)
			: new HandshakeV3(record, handshakeParams, hello, serverHello, resume == null, sslCrypto);
		handshakeV3.recordIS = recordIS;
		handshakeV3.serverHandshake();

		// Only sessions made in this handshake are added; a resumed one was read from this same
		// cache.
		if (resume == null && cache != null) {
			cache.addSession(record.getSessionParams());
		}
	}
}
