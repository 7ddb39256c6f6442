/*
 * Runs the TLS 1 (ProtocolVersion.TLS1) versions of the handshake steps declared by HandshakeV3.
 * Secrets, CertificateVerify, ClientKeyExchange and FinishedV31 are built from the session state
 * reached through record and from handshakeParams, and outgoing messages are handed to record
 * together with handshakeParams. The constructor passes everything on to the parent unchanged.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;

import java.io.IOException;

/* 
 * Class for performing handshaking between ssl client and server. 
 * 
 * @see SSLSocket
 */
class HandshakeV31
        extends HandshakeV3 {

	/**
    * Create handshaking class that will send and receive certificates. 
    */
	public HandshakeV31(Record rec, HandshakeParams handshakeP, ClientHello clientHello, ServerHello serverHello, boolean requireFullHandshake, SSLCrypto sslCrypto) throws IOException {
		super(rec, handshakeP, clientHello, serverHello, requireFullHandshake, sslCrypto);
	}
    
	void createSecrets() throws IOException {
		// The inherited secrets field is replaced with a TLS1 Secrets object built from the
		// current session state.
		secrets = Secrets.getSecret(ProtocolVersion.TLS1, sslCrypto, record.getSessionState());
	}

	/**
	 * A client certificate is accepted only when the parameters ask for one and the pending cipher
	 * spec is not anonymous; otherwise its arrival ends the handshake with a fatal
	 * UNEXPECTED_MESSAGE alert. The received chain must already be stored as the peer certificate.
	 */
	void receiveClientCertificate() throws IOException {       
		// server certificate type 0 means none
		if (handshakeParams.getSSLParams().getRequestClientCert()
				&& (record.getSessionState().getPendingCS().getServerCertType() != CipherSpec.ANON)) {
            
			// an empty chain means the client sent no certificate
			if (record.getSessionState().getPeerCert().getCertificateList().size() == 0) {
				// An empty chain clears the peer certificate instead of failing, so a client may
				// answer the request without a certificate.
				record.getSessionState().setPeerCert(null);
				if (record.getSessionState().getDebug()) {
					record.getSessionState().debugln("The client certificate chain is empty.");
				}
			} else if (record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().equals(AlgID.rsaEncryption.getOID())
					|| record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().equals(AlgID.dsaOld.getOID())
					|| record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().equals(AlgID.dsa.getOID())) {
				// Only RSA keys and the two DSA OIDs reach verification; any other key algorithm
				// gets a fatal UNSUPPORTED_CERTIFICATE alert.
				if (record.getSessionState().getDebug()) {
					record.getSessionState().debugln("Client certificate received: " + record.getSessionState().getPeerCert());
				}
				verifyCertificate(record.getSessionState().getPeerCert());
			} else {
				throw new AlertException("Certificate of type "
				                                     + record.getSessionState().getPeerCert().getPublicKey().getAlgID()
				                                     + " was received instead of RSA or DSA", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNSUPPORTED_CERTIFICATE));
			}

		} else {
			throw new AlertException("Unexpected message", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
		}
	}

	void sendCertificateVerify() throws IOException {
		// The signature covers a snapshot of the handshake transcript taken now, so messages
		// recorded later are not included.
		certificateVerify = CertificateVerify.getCertificateVerify(ProtocolVersion.TLS1);
		certificateVerify.initialize(handshakeParams.getMessageRecord(), record.getSessionState().getMasterSecret(),
				record.getSessionState().getCert().getPrivateKey(), handshakeParams.getRNG(), sslCrypto, record.getSessionState());

		record.addToSend(new HandshakeMessage(certificateVerify), handshakeParams);
		if (record.getSessionState().getDebug()) {
			record.getSessionState().debugln("CertificateVerify sent: " + certificateVerify);
		}
	}

	void sendClientKeyExchange() throws IOException {
		// key exchange type 0 means none, 2 means Diffie-Hellman
		if (record.getSessionState().getPendingCS().getKeyExchange() != CipherSpec.NULL) {
			clientKeyExchange = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.TLS1);

			if (record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.DH) {
				// Diffie-Hellman takes p, g and the server value from the received
				// ServerKeyExchange, so that message must have arrived before this call.
				clientKeyExchange.initialize(serverKeyExchange.getP(), serverKeyExchange.getG(),
				                                             serverKeyExchange.getGx(), handshakeParams.getRNG(), sslCrypto);
			} else {
				// Key transport uses the ServerKeyExchange key when one was received and the
				// server certificate key otherwise, and passes along the latest client version.
				clientKeyExchange.initialize(serverKeyExchange == null ? record.getSessionState().getPeerCert().getPublicKey() : serverKeyExchange.getPublicKey(),
						handshakeParams.getLatestClientVersion(), handshakeParams.getRNG(), sslCrypto);
			}
            
			record.addToSend(new HandshakeMessage(clientKeyExchange), handshakeParams);
			if (record.getSessionState().getDebug()) {
				record.getSessionState().debugln("ClientKeyExchange sent: " + clientKeyExchange);
			}
		}
	}

	void sendFinished() throws IOException {
		// The Finished hash uses the transcript as it stands before this message is added, and the
		// role flag tells which side is finishing.
		finished = new FinishedV31(handshakeParams.isClient(), handshakeParams.getMessageRecord(),
				record.getSessionState().getMasterSecret(), sslCrypto);

		// If an alert record is already waiting, it is consumed and the handshake aborts instead
		// of sending Finished.
		if (record.isAvailable() && record.isAlertType()) {
			record.receiveMessage();
			throw new AlertException("Unexpected message", AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
		} else {
			record.send(new HandshakeMessage(finished), handshakeParams);
		}

		if (record.getSessionState().getDebug()) {
			record.getSessionState().debugln("Finished sent: " + finished);
		}
	}
}
