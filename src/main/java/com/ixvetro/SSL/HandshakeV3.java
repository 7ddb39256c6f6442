/*
 * Runs the rest of an SSL 3.0 handshake after the hellos, either for the client or for the server.
 * HandshakeV31 is built in its place for TLS 1.0. Each side receives or buffers messages in
 * flights and derives keys through computeSecrets into the ConnectionState. Each direction
 * switches to the pending cipher at its own ChangeCipherSpec, and finish makes the pending spec
 * current. All state lives in the record's SessionState (pending and current specs, certificates,
 * master secret) and in the handshakeParams transcript that Finished and CertificateVerify hash.
 * Receiving goes through receive, so application data arriving during a renegotiation reaches the
 * socket's stream.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.X509;
import com.ixvetro.cert.X500Name;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.util.Vector;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/* 
 * Class for performing handshaking between ssl client and server once the hello messages
 * have been exchanged: SSL 3.0 here, TLS 1.0 in HandshakeV31.
 * 
 * @see Handshake
 */
class HandshakeV3 {

	protected Record record;
	protected HandshakeParams handshakeParams;
	protected SSLCrypto sslCrypto;
	/**
	 * Replaced on every computeSecrets call; erase wipes the latest one.
	 */
	protected Secrets secrets;
	/**
	 * Null when the server sends no ServerKeyExchange, in which case the client encrypts to the
	 * certificate's public key.
	 */
	protected ServerKeyExchange serverKeyExchange;
	protected ClientKeyExchange clientKeyExchange;
	protected CertificateVerify certificateVerify;
	protected Finished finished;
	protected ClientHello clientHello;
	protected ServerHello serverHello;
	/** False when the session is resumed: the abbreviated handshake. */
	protected boolean requireFullHandshake;
	/** The socket's application data stream, which keeps data arriving during a renegotiation. */
	RecordInputStream recordIS;

	public HandshakeV3(Record rec, HandshakeParams handshakeP, ClientHello clientHello, ServerHello serverHello, boolean requireFullHandshake, SSLCrypto sslCrypto) throws IOException {
		this.record = rec;
		this.handshakeParams = handshakeP;
		this.clientHello = clientHello;
		this.serverHello = serverHello;
		this.requireFullHandshake = requireFullHandshake;
		this.sslCrypto = sslCrypto;
	}

	/** The client's part after the ServerHello. */
	void clientHandshake() throws IOException {
		SessionState sessionState = record.getSessionState();
		CipherSpec pendingCS = sessionState.getPendingCS();
		// When resuming, the keys come from the stored master secret, and the server sends
		// ChangeCipherSpec and Finished first.
		if (!requireFullHandshake) {
			computeSecrets(null);
			receiveChangeCipherSpec();
			receiveFinished();
			sendChangeCipherSpec();
			sendFinished();
		} else {
			HandshakeBody body = receiveHandshake(record, handshakeParams, recordIS);
			// A suite with a server certificate requires a Certificate next; it is stored as the
			// peer certificate before it is verified.
			if (pendingCS.getServerCertType() != CipherSpec.ANON) {
				if (body.getHandshakeType() != HandshakeBody.CERTIFICATE) {
					throw unexpected(body);
				}
				sessionState.setPeerCert((SSLCertificate) body);
				verifyCertificate((SSLCertificate) body);
				body = receiveHandshake(record, handshakeParams, recordIS);
			}
			if (body.getHandshakeType() == HandshakeBody.SERVER_KEY_EXCHANGE) {
				serverKeyExchange = (ServerKeyExchange) body;
				body = receiveHandshake(record, handshakeParams, recordIS);
			} else if (pendingCS.getKeyExchange() == CipherSpec.DH) {
				throw unexpected(body);
			}
			CertificateRequest request = null;
			if (body.getHandshakeType() == HandshakeBody.CERTIFICATE_REQUEST) {
				request = (CertificateRequest) body;
				handshakeParams.setCertRequested(true);
				body = receiveHandshake(record, handshakeParams, recordIS);
			}
			if (body.getHandshakeType() != HandshakeBody.SERVER_DONE) {
				throw unexpected(body);
			}

			// The short-circuit sends a certificate only when one was requested, and the result
			// decides whether CertificateVerify follows.
			boolean certSent = request != null && sendClientCertificate(request);
			sendClientKeyExchange();
			// The keys must exist before CertificateVerify, which signs with the master secret,
			// and before ChangeCipherSpec installs them.
			computeSecrets(pendingCS.getKeyExchange() == CipherSpec.DH ? clientKeyExchange.dhPreMasterSecret()
			                                                          : clientKeyExchange.rsaPreMasterSecret());
			if (certSent) {
				sendCertificateVerify();
			}
			// In a full handshake the client sends its ChangeCipherSpec and Finished first, then
			// waits for the server's.
			sendChangeCipherSpec();
			sendFinished();
			receiveChangeCipherSpec();
			receiveFinished();
		}
		finish();
	}

	/** The server's part from its ServerHello on. */
	void serverHandshake() throws IOException {
		SessionState sessionState = record.getSessionState();
		ConnectionState connState = record.getConnectionState();
		CipherSpec pendingCS = sessionState.getPendingCS();
		SSLParams params = handshakeParams.getSSLParams();
		SSLCertificate cert = sessionState.getCert();

		// The ServerHello is only buffered; the flight is flushed at ServerHelloDone, or by
		// sendChangeCipherSpec when resuming.
		send(serverHello);
		// When resuming, the server sends ChangeCipherSpec and Finished first, the reverse of the
		// full handshake order.
		if (!requireFullHandshake) {
			computeSecrets(null);
			sendChangeCipherSpec();
			sendFinished();
			receiveChangeCipherSpec();
			receiveFinished();
			finish();
			return;
		}

		if (pendingCS.getServerCertType() != CipherSpec.ANON) {
			send(cert);
		}
		// DH always needs a ServerKeyExchange. RSA needs one only with an exportable write cipher,
		// a temporary key set and a certificate modulus longer than the export limit: a length of
		// 1024 against a limit of 512 sends the temporary key, while 512 against 512 does not.
		if (pendingCS.getKeyExchange() == CipherSpec.DH) {
			serverKeyExchange = new ServerKeyExchange(handshakeParams.getRNG(), params.getDHModulus(), params.getDHGenerator(),
			                                          pendingCS, cert, connState.getOwnRandom(), connState.getPeerRandom(), sslCrypto);
		} else if (pendingCS.getWriteCipher().getIsExportable() && params.getTempKey() != null
		           && Utils.length(((RSAPublicKey) cert.getPublicKey()).getModulus()) > pendingCS.getWriteCipher().getMaxExportableKeySize()) {
			// the same rule that HandshakeBody applies when it reads the ClientKeyExchange
			serverKeyExchange = new ServerKeyExchange(params.getTempKey().getPublicKey(), pendingCS, cert,
			                                          connState.getOwnRandom(), connState.getPeerRandom(), sslCrypto);
		}
		if (serverKeyExchange != null) {
			send(serverKeyExchange);
		}
		// Client certificates are requested only for suites where the server itself authenticates.
		boolean request = params.getRequestClientCert() && pendingCS.getServerCertType() != CipherSpec.ANON;
		if (request) {
			send(new CertificateRequest(params.getClientCertTypes(), params.getClientRootCAs()));
		}
		send(new ServerHelloDone());
		// The whole flight must reach the client before anything can be read back.
		record.sendBufferedMessages();

		Message m = receive(record, handshakeParams, recordIS);
		// When a certificate was requested, a type 21 message read as a no_certificate Alert is
		// skipped and the next message is read.
		if (request && m.getType() == 21 && ((Alert) m).getError().getValue() == Alert.Error.NO_CERTIFICATE.getValue()) {
			m = receive(record, handshakeParams, recordIS);
		}
		HandshakeBody body = body(m);
		// The Certificate is optional here; receiveClientCertificate decides whether it may appear
		// and whether it is empty.
		if (body.getHandshakeType() == HandshakeBody.CERTIFICATE) {
			sessionState.setPeerCert((SSLCertificate) body);
			receiveClientCertificate();
			body = receiveHandshake(record, handshakeParams, recordIS);
		}
		// This runs whether or not a certificate came, so a required but missing certificate is
		// refused here.
		if (params.getRequestClientCert()) {
			checkClientCertificate(params);
		}
		if (body.getHandshakeType() != HandshakeBody.CLIENT_KEY_EXCHANGE) {
			throw unexpected(body);
		}
		clientKeyExchange = (ClientKeyExchange) body;
		// For DH the server's own DH state from its ServerKeyExchange completes the shared secret.
		computeSecrets(pendingCS.getKeyExchange() == CipherSpec.DH ? clientKeyExchange.dhPreMasterSecret(serverKeyExchange.getDH())
		                                                          : clientKeyExchange.rsaPreMasterSecret());
		// CertificateVerify is expected only while a non-empty client certificate is held; an
		// empty list was cleared to null earlier.
		if (sessionState.getPeerCert() != null) {
			body = receiveHandshake(record, handshakeParams, recordIS);
			if (body.getHandshakeType() != HandshakeBody.CERTIFICATE_VERIFY) {
				throw unexpected(body);
			}
			certificateVerify = (CertificateVerify) body;
		}
		// After the client's Finished the server answers with its own ChangeCipherSpec and
		// Finished.
		receiveChangeCipherSpec();
		receiveFinished();
		sendChangeCipherSpec();
		sendFinished();
		finish();
	}

	void createSecrets() throws IOException {
		secrets = Secrets.getSecret(ProtocolVersion.SSL3, sslCrypto, record.getSessionState());
	}

	/**
	 * Derives the keys: from the pre-master secret, or for a resumed session from its master
	 * secret.
	 */
	private void computeSecrets(SymmetricKey preMasterSecret) throws IOException {
		// With a pre-master secret, the master secret is computed, after which the pre-master is
		// erased. The client random always goes first, so a server passes its peer's random first.
		// With null, the master secret already in the session state (a resumed one) is used.
		SessionState sessionState = record.getSessionState();
		ConnectionState connState = record.getConnectionState();
		boolean client = handshakeParams.isClient();
		createSecrets();
		if (preMasterSecret != null) {
			secrets.setPreMasterSecret(preMasterSecret);
			preMasterSecret.erase();
			sessionState.setMasterSecret(secrets.computeMasterSecret(client ? connState.getOwnRandom() : connState.getPeerRandom(),
			                                                         client ? connState.getPeerRandom() : connState.getOwnRandom()));
		}
		// The key block is built for the pending spec and stored on the connection;
		// ChangeCipherSpec reads it from there.
		secrets.computeSecrets(sessionState.getMasterSecret(), sessionState.getPendingCS(), client,
		                       connState.getOwnRandom(), connState.getPeerRandom());
		connState.setSecrets(secrets);
	}

	/**
	 * Valid only when this server asks for client certificates and the pending suite has a server
	 * certificate; otherwise it is unexpected_message.
	 */
	void receiveClientCertificate() throws IOException {
		SessionState sessionState = record.getSessionState();
		// A Certificate arriving when none was requested, or under an anonymous suite, is refused
		// as unexpected_message.
		if (!handshakeParams.getSSLParams().getRequestClientCert() || sessionState.getPendingCS().getServerCertType() == CipherSpec.ANON) {
			throw new AlertException("Unexpected message", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
		}
		SSLCertificate peerCert = sessionState.getPeerCert();
		// An empty list means the client has no certificate. Clearing it skips CertificateVerify
		// and lets checkClientCertificate see null.
		if (peerCert.getCertificateList().size() == 0) {
			sessionState.setPeerCert(null);
			return;
		}
		String oid = peerCert.getPublicKey().getAlgID().getOID();
		// Only RSA or either DSA OID is accepted; any other key is refused before the chain is
		// checked.
		if (!oid.equals(AlgID.rsaEncryption.getOID()) && !oid.equals(AlgID.dsaOld.getOID()) && !oid.equals(AlgID.dsa.getOID())) {
			throw new AlertException("Certificate of type " + peerCert.getPublicKey().getAlgID() + " was received instead of RSA or DSA",
			                         AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNSUPPORTED_CERTIFICATE));
		}
		if (sessionState.getDebug()) {
			sessionState.debugln("Client certificate received: " + peerCert);
		}
		verifyCertificate(peerCert);
	}

	/**
	 * A required client certificate must be there, and its chain must end at an acceptable root
	 * when the parameters ask for one.
	 */
	private void checkClientCertificate(SSLParams params) throws IOException {
		SSLCertificate peerCert = record.getSessionState().getPeerCert();
		// The chain counts as acceptable by default. When it must be acceptable, its root's issuer
		// must equal one of the configured names; an empty list accepts none.
		boolean acceptable = true;
		if (peerCert != null && params.getRequireAcceptableClientRootCAs()) {
			X500Name root = peerCert.rootCA().getIssuer();
			acceptable = false;
			for (int i = 0; i < params.getClientRootCAs().length; i++) {
				acceptable |= root.equals(params.getClientRootCAs()[i]);
			}
		}
		// Reads as (no certificate and one is required) or the chain is not acceptable.
		if (peerCert == null && params.getRequireClientCert() || !acceptable) {
			// A missing certificate gets handshake_failure. An unacceptable root gets unknown_ca
			// under TLS 1.0 and certificate_unknown under SSL 3.0.
			AlertException ae = new AlertException("", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			if (!acceptable) {
				ae = new AlertException("", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.UNKNOWN_CA));
				ae.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.CERTIFICATE_UNKNOWN));
			}
			// The alert is sent here before the exception is thrown, and the exception carries the
			// acceptable root names for the caller.
			sendAlert(record, ae);
			ClientAuthenticationException e = new ClientAuthenticationException(peerCert == null
				? "A client certificate is required" : "The client certificate is not from an acceptable root CA");
			e.setRootCAsNames(params.getClientRootCAs());
			throw e;
		}
	}

	/**
	 * Sends the first client certificate whose key type the server asks for; without one, SSL 3.0
	 * sends a no_certificate warning and TLS 1.0 an empty Certificate.
	 */
	private boolean sendClientCertificate(CertificateRequest request) throws IOException {
		SSLCertificate cert = null;
		Vector certs = handshakeParams.getSSLParams().getClientCerts();
		byte[] types = request.getCertTypes();
		// The list order decides the pick: the first certificate whose key type appears among the
		// requested types wins. An RSA key counts as rsa_sign, and any other key as dss_sign.
		for (int i = 0; certs != null && i < certs.size() && cert == null; i++) {
			SSLCertificate c = (SSLCertificate) certs.elementAt(i);
			int type = c.getPublicKey().getAlgID().getOID().equals(AlgID.rsaEncryption.getOID())
				? CertificateRequest.rsa_sign : CertificateRequest.dss_sign;
			for (int j = 0; j < types.length; j++) {
				if (types[j] == type) {
					cert = c;
				}
			}
		}
		// Stored even when null, so the session records which certificate, if any, this side used.
		record.getSessionState().setCert(cert);
		if (cert != null) {
			send(cert);
		} else if (record.getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
			send(new SSLCertificate());
		} else {
			// The no_certificate warning is buffered with the flight, so it goes out before the
			// ClientKeyExchange.
			record.addToSend(new Alert(Alert.Level.WARNING, Alert.Error.NO_CERTIFICATE), handshakeParams);
		}
		return cert != null;
	}

	void sendCertificateVerify() throws IOException {
		// Signs the transcript recorded so far with this side's own certificate private key.
		certificateVerify = CertificateVerify.getCertificateVerify(ProtocolVersion.SSL3);
		certificateVerify.initialize(handshakeParams.getMessageRecord(), record.getSessionState().getMasterSecret(),
				record.getSessionState().getCert().getPrivateKey(), handshakeParams.getRNG(), sslCrypto, record.getSessionState());
		send(certificateVerify);
	}

	void sendClientKeyExchange() throws IOException {
		CipherSpec pendingCS = record.getSessionState().getPendingCS();
		// A NULL key exchange sends no ClientKeyExchange at all.
		if (pendingCS.getKeyExchange() != CipherSpec.NULL) {
			clientKeyExchange = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.SSL3);
			if (pendingCS.getKeyExchange() == CipherSpec.DH) {
				clientKeyExchange.initialize(serverKeyExchange.getP(), serverKeyExchange.getG(),
				                             serverKeyExchange.getGx(), handshakeParams.getRNG(), sslCrypto);
			} else {
				// RSA encrypts to the temporary key when a ServerKeyExchange came, else to the
				// server certificate's key, passing the client version stored in handshakeParams.
				clientKeyExchange.initialize(serverKeyExchange == null ? record.getSessionState().getPeerCert().getPublicKey() : serverKeyExchange.getPublicKey(),
				                             handshakeParams.getLatestClientVersion(), handshakeParams.getRNG(), sslCrypto);
			}
			send(clientKeyExchange);
		}
	}

	void sendFinished() throws IOException {
		// Hashes the transcript so far with the master secret; the client flag selects the side
		// the message speaks for.
		finished = new FinishedV3(handshakeParams.isClient(), handshakeParams.getMessageRecord(),
				record.getSessionState().getMasterSecret(), sslCrypto);
		record.send(new HandshakeMessage(finished), handshakeParams);
		if (record.getSessionState().getDebug()) {
			record.getSessionState().debugln("Finished sent: " + finished);
		}
	}

	private void receiveFinished() throws IOException {
		// the message is checked against the transcript as it is read
		HandshakeBody body = receiveHandshake(record, handshakeParams, recordIS);
		if (body.getHandshakeType() != HandshakeBody.FINISHED) {
			throw unexpected(body);
		}
	}

	/** Sends ChangeCipherSpec; the pending write cipher becomes current. */
	private void sendChangeCipherSpec() throws IOException {
		SessionState sessionState = record.getSessionState();
		// Buffered messages are flushed first so that they go out under the old write cipher.
		record.sendBufferedMessages();
		record.send(new ChangeCipherSpec());
		// The new write key material is installed, the cipher becomes current for writing and the
		// output sequence number restarts.
		sessionState.getPendingCS().getWriteCipher().setWriteKeyMaterials(record.getConnectionState());
		sessionState.getCurrentCS().setWriteCipher(sessionState.getPendingCS().getWriteCipher());
		record.getConnectionState().resetSeqOut();
		if (sessionState.getDebug()) {
			sessionState.debugln("ChangeCipherSpec sent");
		}
	}

	/** Receives ChangeCipherSpec; the pending read cipher becomes current. */
	private void receiveChangeCipherSpec() throws IOException {
		SessionState sessionState = record.getSessionState();
		Message m = record.receive(handshakeParams);
		// Only a message of type 20 is taken as ChangeCipherSpec; anything else ends the
		// handshake.
		if (m.getType() != 20) {
			throw unexpected(m);
		}
		// The mirror of sendChangeCipherSpec for reading: new read keys, current read cipher and
		// input sequence restarted.
		sessionState.getPendingCS().getReadCipher().setReadKeyMaterials(record.getConnectionState());
		sessionState.getCurrentCS().setReadCipher(sessionState.getPendingCS().getReadCipher());
		record.getConnectionState().resetSeqIn();
		if (sessionState.getDebug()) {
			sessionState.debugln("ChangeCipherSpec received");
		}
	}

	/** The negotiated cipher spec becomes the session's current one. */
	private void finish() throws IOException {
		SessionState sessionState = record.getSessionState();
		sessionState.setCurrentCS(sessionState.getPendingCS());
		// A fresh empty pending spec leaves nothing from this handshake for the next renegotiation
		// to pick up.
		sessionState.setPendingCS(new CipherSpec(sslCrypto));
		if (sessionState.getDebug()) {
			sessionState.debugln("Handshake finished: " + record.getProtocolVersionOut() + ", "
			                     + (requireFullHandshake ? "new session, " : "resumed session, ") + sessionState.getCurrentCS());
		}
	}

	/**
	 * Checks the peer's certificate chain with the trust policy when one is set, else with the
	 * certificate verifier; the client also checks the host name when asked to.
	 */
	void verifyCertificate(SSLCertificate cert) throws IOException {
		SSLParams params = handshakeParams.getSSLParams();
		int result;
		// A trust policy, when set, replaces the verifier and can only give OK or BAD; the chain
		// keeps the list order.
		if (params.getCertificateTrustPolicy() != null) {
			X509[] chain = new X509[cert.getCertificateList().size()];
			cert.getCertificateList().copyInto(chain);
			result = params.getCertificateTrustPolicy().isTrusted(chain) ? SSLCertificateVerifier.OK : SSLCertificateVerifier.BAD;
		} else {
			SSLCertificateVerifier verifier = params.getCertVerifier();
			verifier.setDebug(params.getDebug());
			verifier.setDebugOutputStream(params.getDebugOutputStream());
			result = verifier.verifyCertificate(cert);
		}
		// Only a client checks the host name, and only when the chain passed. The compare ignores
		// case, so "localhost" matches CN "LOCALHOST", while a subject with no CN gives null and
		// fails.
		if (result == SSLCertificateVerifier.OK && handshakeParams.isClient() && params.getVerifyHostName()
		    && !handshakeParams.getServerName().equalsIgnoreCase(commonName(cert.getBottomCert()))) {
			result = SSLCertificateVerifier.BAD;
		}
		if (result != SSLCertificateVerifier.OK) {
			// Each verifier result maps to its alert; any result not listed becomes
			// certificate_unknown.
			Alert.Error error = result == SSLCertificateVerifier.BAD ? Alert.Error.BAD_CERTIFICATE
				: result == SSLCertificateVerifier.EXPIRED ? Alert.Error.CERTIFICATE_EXPIRED
				: result == SSLCertificateVerifier.REVOKED ? Alert.Error.CERTIFICATE_REVOKED
				: result == SSLCertificateVerifier.UNSUPPORTED ? Alert.Error.UNSUPPORTED_CERTIFICATE
				: Alert.Error.CERTIFICATE_UNKNOWN;
			throw new AlertException("Certificate refused: " + error, AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, error));
		}
	}

	private static String commonName(X509 cert) {
		try {
			// Returns the first CN that LdapName's getRdns yields, or null when there is none or
			// the subject does not parse.
			for (Rdn rdn : new LdapName(cert.getSubject().toString()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			// no common name
		}
		return null;
	}

	void erase() {
		if (secrets != null) {
			secrets.erase();
		}
	}

	/** Buffers a handshake message, to be sent with the rest of the flight. */
	private void send(HandshakeBody body) throws IOException {
		record.addToSend(new HandshakeMessage(body), handshakeParams);
		if (record.getSessionState().getDebug()) {
			record.getSessionState().debugln("sent: " + body);
		}
	}

	/**
	 * Receives the next message; application data waiting before it goes to the socket's stream.
	 */
	static Message receive(Record record, HandshakeParams handshakeParams, RecordInputStream recordIS) throws IOException {
		// Application data waiting ahead of the next handshake or alert record is drained into the
		// socket's stream first, so it is not lost.
		if (recordIS != null && !record.isHandshakeType() && !record.isAlertType()) {
			record.emptyIS(recordIS);
		}
		return record.receive(handshakeParams);
	}

	static HandshakeBody receiveHandshake(Record record, HandshakeParams handshakeParams, RecordInputStream recordIS) throws IOException {
		return body(receive(record, handshakeParams, recordIS));
	}

	private static HandshakeBody body(Message m) throws AlertException {
		// Only type 22 is taken as a handshake message; any other message is reported as
		// unexpected.
		if (m.getType() != 22) {
			throw unexpected(m);
		}
		return ((HandshakeMessage) m).getBody();
	}

	static AlertException unexpected(Object message) {
		return new AlertException("Unexpected message: " + message, AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	}

	/** Sends the exception's alert for the connection's version, as RecordInputStream does. */
	static void sendAlert(Record record, AlertException e) {
		Alert alert = e.getAlertSSL_TLS();
		// An alert shared by both versions wins; otherwise the alert for the current output
		// version is used, and it may be null. A failed send is ignored so the caller's exception
		// stays the one reported.
		if (alert == null) {
			alert = record.getProtocolVersionOut().equals(ProtocolVersion.TLS1) ? e.getAlertTLS1() : e.getAlertSSL3();
		}
		try {
			if (alert != null) {
				record.send(alert);
			}
		} catch (IOException x) {
			// the peer may be gone already
		}
	}
}
