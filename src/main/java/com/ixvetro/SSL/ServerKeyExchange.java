/*
 * Builds, encodes, parses and checks the server's key exchange parameters during a handshake. Two
 * constructors build an outgoing message, one from an RSA public key and one from Diffie-Hellman p
 * and g with a freshly generated server value gx; the third reads an incoming message from a
 * stream. Both paths first encode the parameters into paramBytes. The sending path then signs the
 * two randoms plus paramBytes with the server certificate's private key, and the reading path
 * verifies the received signature against the server certificate. pendingCS picks which fields are
 * used and how the signature is formed, so it, the randoms and the certificate must be set before
 * computeParamBytes or input runs.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents the ServerKeyExchange message defined in TLS 1.0 and
 * SSL 3.0
 *
 */
class ServerKeyExchange extends HandshakeBody {
  
  private static final int handshakeType = SERVER_KEY_EXCHANGE;
  private CipherSpec pendingCS;
  private Random clientRandom;
  private Random serverRandom;
  private SSLCertificate serverCert;
  private RandomBitsSource rbs;
  private DiffieHellman dh;
  private Biguint exponent;
  private Biguint modulus;
  /**
   * paramBytes is shared by signing, verifying, length and output; sigBytes stays null when no
   * signature applies, and output then writes no signature field.
   */
  private byte[] paramBytes, sigBytes=null;
  private Biguint p, g, gx;
  private SSLCrypto sslCrypto;
  
  public ServerKeyExchange(RSAPublicKey pubKey, CipherSpec pendingCS,
  													SSLCertificate cert, Random serverRandom, 
  													Random clientRandom, SSLCrypto crypto)
  													throws IOException {
  	sslCrypto = crypto;
  	this.modulus = new Biguint(pubKey.getModulus());
  	this.exponent = new Biguint(pubKey.getExponent());
  	this.pendingCS = pendingCS;
  	this.serverCert = cert;
  	this.clientRandom = clientRandom;
  	this.serverRandom = serverRandom;
  	// computeSigBytes reads paramBytes, so the parameters must be encoded first.
  	computeParamBytes();
  	computeSigBytes();
  }
  
  public ServerKeyExchange(RandomBitsSource rbs, BigInteger p, BigInteger g,
  												 CipherSpec pendingCS, SSLCertificate cert,
  												 Random serverRandom, Random clientRandom,
  												 SSLCrypto crypto) throws IOException {
  	this.rbs = rbs;
    sslCrypto = crypto;
	  this.p = new Biguint(p);
	  this.g = new Biguint(g);
  	try {
	  	// A missing Diffie-Hellman implementation becomes a fatal internal_error alert for TLS1
	  	// and handshake_failure for SSL_TLS.
	  	dh = sslCrypto.getDiffieHellmanInstance(this.p.getValue(), this.g.getValue(), rbs);
  	} catch (AlgorithmIdentifierException aie) {
  		AlertException ae = new AlertException(aie.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
  		ae.addAlert(AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
  		throw ae;
  	}
  	// gx is this side's public value from the new instance; dh is kept so getDH can hand it on.
  	gx = new Biguint(dh.myValue());
		this.pendingCS = pendingCS;
		this.serverCert = cert;
		this.clientRandom = clientRandom;
		this.serverRandom = serverRandom;
		computeParamBytes();
		computeSigBytes();
  }
  
	public ServerKeyExchange(CipherSpec pendingCS,
													 Random clientRandom, Random serverRandom,
													 SSLCertificate serverCert, SSLCrypto crypto,
													 InputStream is)
													 throws IOException {
		this.pendingCS = pendingCS;
		this.clientRandom = clientRandom;
		this.serverRandom = serverRandom;
		this.serverCert = serverCert;
		sslCrypto = crypto;
		// input depends on pendingCS, both randoms, the certificate and sslCrypto, so they are
		// assigned before it.
		input(is);
	}  													 
  
  private void computeParamBytes() throws IOException {
		try {
			UnsyncByteArrayOutputStream bos=new UnsyncByteArrayOutputStream();
	    // DH writes p, g and gx in that order; any other key exchange writes modulus then
	    // exponent. input reads in the same order.
	    if (pendingCS.getKeyExchange() == CipherSpec.DH) {
				p.output(bos);
				g.output(bos);
				gx.output(bos);
			} else {
				modulus.output(bos);
				exponent.output(bos);
			}
			paramBytes = bos.toByteArray();
		} catch (IOException ioe) {
	  	// The writes go to memory, so any IOException is reported as a fatal internal_error (TLS1)
	  	// or handshake_failure (SSL3).
	  	AlertException ae = new AlertException(ioe.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
	  	ae.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	  	throw ae;
    }
  }
  
	private void computeSigBytes() throws SSLException {
    try {
			// RSA signs a precomputed hash: the MD5 digest followed by the SHA-1 digest, each over
			// clientRandom, serverRandom and paramBytes, giving 16 + 20 = 36 bytes. DSA signs the
			// raw concatenation with dsaWithSHA1 and rbs. Any other certificate type leaves
			// sigBytes unchanged.
			if (pendingCS.getServerCertType() == CipherSpec.RSA) {
				Signature sig=sslCrypto.getSignatureInstance(serverCert.getPrivateKey());
				MessageDigest md5=sslCrypto.getMessageDigestInstance(AlgID.md5);
				md5.init();
				md5.update(Utils.toBytes(clientRandom));
				md5.update(Utils.toBytes(serverRandom));
				md5.update(paramBytes);
				md5.computeCurrent();
				MessageDigest shaHash = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
				shaHash.init();
				shaHash.update(Utils.toBytes(clientRandom));
				shaHash.update(Utils.toBytes(serverRandom));
				shaHash.update(paramBytes);
				shaHash.computeCurrent();
				UnsyncByteArrayOutputStream bos=new UnsyncByteArrayOutputStream();
				bos.write(md5.digestBits);
				bos.write(shaHash.digestBits);
				sig.setHash(bos.toByteArray());
				sigBytes = sig.sign();
			} else if (pendingCS.getServerCertType() == CipherSpec.DSA) {
				UnsyncByteArrayOutputStream bos=new UnsyncByteArrayOutputStream();
				clientRandom.output(bos);
				serverRandom.output(bos);
				bos.write(paramBytes);
				Signature sig=sslCrypto.getSignatureInstance(serverCert.getPrivateKey());
				sig.setAlgID(AlgID.dsaWithSHA1);
				sig.setRandomBitsSource(rbs);
				sig.setDocument(bos.toByteArray());
				sigBytes = sig.sign();
			}
    } catch (Exception e) {
    	AlertException ae = new AlertException(e.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
    	ae.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
    	throw ae;
    } 
  }

	/**
	 * Set all the bits in this object to zero
	 */		
	public void erase() {
		// The Random objects erased here are the instances passed to the constructor, so the
		// caller's copies are wiped as well.
		p = g = gx = null;
		dh = null;
		modulus = exponent = null;
		Utils.setArray(paramBytes, (byte) 0);
		if (clientRandom != null) clientRandom.erase();
		if (serverRandom != null) serverRandom.erase();
	}
	
	/**
	 * Get the Diffie Hellman instance created
	 */
	public DiffieHellman getDH() {
		return dh;
	}
	
	/**
	 * Get the Diffie Hellman parameter g that the server is expecting to use in the
	 * Diffie Hellman key exchange
	 */
	public BigInteger getG() {
		// g, gx and p are set only on the DH path, so these getters throw NullPointerException for
		// an RSA message.
		return g.getValue();
	}

	/**
	 * Get the Diffie Hellman parameter gx that the server is sending to the client to
	 * be used in the Diffie Hellman key exchange
	 */
	public BigInteger getGx() {
		return gx.getValue();
	}
  
 /*
  *  Get the message type
  */  
  public int getHandshakeType() {
    return handshakeType;
  }

	/**
	 * Get the Diffie Hellman parameter p, which both the client and server must
	 * agree on before a Diffie Hellman key exchange can take place
	 */
	public BigInteger getP() {
		return p.getValue();
	}
  
  
  /**
   * The RSA public key to be used by the client
   */
  public RSAPublicKey getPublicKey() {
  	// A new key is built on each call; it needs modulus and exponent, which are set only when the
  	// key exchange is not DH.
  	return new RSAPublicKey(modulus.getValue(), exponent.getValue());
  }
  
 /*
  *  Input the message
  *  @param is InputStream
  */  
  public void input(InputStream is) throws IOException {
  	// paramBytes is rebuilt below by re-encoding the parsed values, and that rebuilt form is what
  	// verifySignature checks.
  	if (pendingCS.getKeyExchange() == CipherSpec.DH) {
	  	p = new Biguint(is);
	  	g = new Biguint(is);
	  	gx = new Biguint(is);
  	} else {
  		modulus = new Biguint(is);
  		exponent = new Biguint(is);
  	}
  	computeParamBytes();
  	if ((pendingCS.getServerCertType() != CipherSpec.ANON)) {
			// The signature has a two-byte length prefix; anonymous certificate types carry none,
			// and sigBytes is then null.
			sigBytes = new byte[Utils.inputShort(is)];
			Utils.inputByteArray(sigBytes, is);
			verifySignature();
  	} else {
  		sigBytes = null;
  	}
  }
  
  /**
   * Get the length of the message
   */
  public int length() {
  	// Example: 200 parameter bytes and a 128-byte signature give 200 + 2 + 128 = 330.
  	if (sigBytes != null && sigBytes.length != 0) return paramBytes.length+2+sigBytes.length;
  	else return paramBytes.length;
  }
  
 /*
  *  Output the message
  *  @param os OutputStream
  */  
  public void output(OutputStream os) throws IOException {
  	os.write(paramBytes);
  	if (sigBytes != null) {
	  	// The length is written in two bytes, matching the inputShort read in input.
	  	Utils.outputShort((short) sigBytes.length, os);
  		os.write(sigBytes);
  	}
  }
  
 /*
  *  Get String representation
  */  
  public String toString() {
  	// Shows the DH fields or the RSA fields, chosen by the same key exchange test used for
  	// encoding.
  	if (pendingCS.getKeyExchange() == CipherSpec.DH) return "p = "+p+", g = "+g+", gx = "+gx+", dh = "+dh;
  	return "modulus = "+modulus+", exponent = "+exponent;
  }
  
 /*
  *  Verify the signature over the randoms and parameters
  */  
  private void verifySignature() throws IOException {
  	try {
	  	PublicKey key=serverCert.getPublicKey();
	  	if (pendingCS.getServerCertType() == CipherSpec.DSA) {
  			UnsyncByteArrayOutputStream bos=new UnsyncByteArrayOutputStream();
  			clientRandom.output(bos);
  			serverRandom.output(bos);
  			bos.write(paramBytes);
				// DSA is checked through the certificate's bottom certificate over the raw
				// randoms-plus-parameters bytes; a false result raises a fatal decrypt_error.
				boolean ok=serverCert.getBottomCert().verifySignature(bos.toByteArray(), sigBytes, AlgID.dsaWithSHA1);
				if (!ok) {
					AlertException ae = new AlertException("Invalid signature", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
					ae.addAlert(AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
					throw ae;
				}
			} else if (pendingCS.getServerCertType() == CipherSpec.RSA) {
				// The hash must be built byte for byte as in computeSigBytes, MD5 then SHA-1 over
				// the same three inputs, or valid signatures fail.
				Signature sig=sslCrypto.getSignatureInstance(key);
				try {
					MessageDigest md5=sslCrypto.getMessageDigestInstance(AlgID.md5);
					md5.init();
					md5.update(Utils.toBytes(clientRandom));
					md5.update(Utils.toBytes(serverRandom));
					md5.update(paramBytes);
					md5.computeCurrent();
					MessageDigest shaHash = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
					shaHash.init();
					shaHash.update(Utils.toBytes(clientRandom));
					shaHash.update(Utils.toBytes(serverRandom));
					shaHash.update(paramBytes);
					shaHash.computeCurrent();
					UnsyncByteArrayOutputStream bos=new UnsyncByteArrayOutputStream();
					bos.write(md5.digestBits);
					bos.write(shaHash.digestBits);
					sig.setHash(bos.toByteArray());
				} catch (AlgorithmIdentifierException aie) {
					// A missing digest algorithm is treated as an unchecked failure rather than an
					// alert.
					throw new RuntimeException(aie.toString());
				}
				sig.setSigBytes(sigBytes);
				if (!sig.verify()) {
					AlertException ae = new AlertException("Invalid signature", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
					ae.addAlert(AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
					throw ae;
				}
			}
		} catch (AuthenticationException ae) {
  		// Authentication failures from the crypto layer map to the same decrypt_error and
  		// handshake_failure alerts as a bad signature.
  		AlertException atle = new AlertException(ae.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
  		atle.addAlert(AlertException.SSL_TLS, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
  		throw atle;
		} 
  }
}
