/*
 * Computes and checks the TLS 1.0 finished message. The MD5 and SHA-1 digests of the handshake
 * bytes are joined, then passed with the key and a sender label through the TLS pseudo-random
 * function to give 12 bytes. Both constructors compute the expected value first, and the receiving
 * one then reads 12 bytes and compares them in input. output sends the stored value, and length
 * reports its size.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The handshake messages are hashed and included in the finished message.
 * Each of these messages is exchanged between client and server when
 * the negotiations are complete.  See the SSL 3.0 or TLS 1.0 spec for details.
 */
class FinishedV31 extends Finished {
    private static final int handshakeType = FINISHED;
    
    private boolean client;
    /**
     * The labels are picked by getLabel from the client flag; getBytes here uses the platform
     * default charset.
     */
    private static final byte[] CLIENT_TLS = "client finished".getBytes();
    private static final byte[] SERVER_TLS = "server finished".getBytes();
    
/**
 * the sections of the message that encode the handshake hashes
 */
public byte[] hash;

/**
 * Generate handshake hash.
 */
 public FinishedV31(boolean client, byte[] handshake, SymmetricKey key,
		   SSLCrypto crypto)
   throws IOException
{
    super(crypto);
    this.client = client;

    try {
	computeDigest(handshake, key);
    } catch (AlgorithmIdentifierException e) {
	AlertException e2 = new AlertException(e.toString(),
					       AlertException.TLS1,
					       new Alert(Alert.Level.FATAL,
							 Alert.Error.DECRYPT_ERROR));
	e2.addAlert(AlertException.SSL3,
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));

	throw e2;
    }
}

/**
 * Receive & check handshake hash
 */
public FinishedV31(boolean client, byte[] handshake, SymmetricKey key,
		  SSLCrypto crypto, InputStream in)
   throws IOException
{
    super(crypto);
    this.client = client;

    try {
	computeDigest(handshake, key);
    } catch (AlgorithmIdentifierException e) {
	AlertException e2 = new AlertException(e.toString(),
					       AlertException.TLS1,
					       new Alert(Alert.Level.FATAL,
							 Alert.Error.DECRYPT_ERROR));
	e2.addAlert(AlertException.SSL3,
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));

	throw e2;
    }

    // input compares against hash, so it can run only after computeDigest has set it.
    input(in);
}

private void computeDigest(byte[] handshake, SymmetricKey key)
    throws AlgorithmIdentifierException
{
    // MD5 (16 bytes) followed by SHA-1 (20 bytes)
    byte[] total = new byte[36];
	      
    try {
	// Digest lookup failures are rethrown as RuntimeException here, so they do not reach the
	// constructors' alert handling.
	MessageDigest md5 = sslCrypto.getMessageDigestInstance(AlgID.md5);
	md5.update(handshake);
	md5.computeCurrent();
	MessageDigest sha = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
	sha.update(handshake);
	sha.computeCurrent();
	// In total, bytes 0 to 15 hold the MD5 digest and bytes 16 to 35 the SHA-1 digest.
	System.arraycopy(md5.digestBits, 0, total, 0, 16);
	System.arraycopy(sha.digestBits, 0, total, 16,
			 20);
    } catch (AlgorithmIdentifierException e) {
	throw new RuntimeException("Class MessageDigest MD5/ SHA1 not found: "
				   + e.toString());
    }

    // PRF expands the key, the label and the 36-byte digest pair into 12 bytes, the TLS 1.0 verify
    // length that input reads.
    hash = MACHashV31.PRF(key, getLabel(), total, 12, sslCrypto);
}

public int getHandshakeType() {
    return handshakeType;
}

private byte[] getLabel() {
    return (client ? CLIENT_TLS : SERVER_TLS);
}

public void input(InputStream in) throws IOException {
    byte[] hashIn = new byte[12];
    
    Utils.inputByteArray(hashIn, in);

    // Any difference throws with the expected and received hex and the EXC_BAD_MAC code.
    if (!Utils.areEqual(hashIn, hash)) {
	throw new AlertException("Incorrect handshake hash: should be "
				 + toString()
				 + "; is hash = "
				 + Utils.toHexString(hashIn),
				 AlertException.SSL_TLS,
				 new Alert(Alert.Level.FATAL,
					   Alert.Error.HANDSHAKE_FAILURE)
				 , AlertException.EXC_BAD_MAC);
    }
}

public int length() {
    return hash.length;
}

public void output(OutputStream out) throws IOException {
    out.write(hash);
}

public String toString() {
    return "hash = " + Utils.toHexString(hash);
  }
    
}
