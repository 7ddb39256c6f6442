/*
 * Computes and checks the SSL 3.0 finished message: two MAC values over the handshake bytes under
 * the given key and a four-byte label for the sending side. Both constructors compute the expected
 * values first through computeDigest. The receiving constructor then calls input, which reads 16
 * plus 20 bytes and compares them with md5Hash and shaHash. output writes the two values in the
 * same order, and length reports their combined size.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmIdentifierException;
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
class FinishedV3 extends Finished {

private static final int handshakeType = FINISHED;

private boolean client;
/**
 * The four-byte labels are chosen by getLabel from the client flag.
 */
private static final byte[] clientSSL = Utils.wordToBytes(0x434c4e54);
				// ("CLNT"{0x43.0x4c.0x4e.0x54})
private static final byte[] serverSSL = Utils.wordToBytes(0x53525652);
				// ("SRVR"{0x53.0x52.0x56.0x52})

/**
 * the sections of the message that encode the handshake hashes
 */
public byte[] md5Hash;
public byte[] shaHash;

/**
 * Generate handshake hash.
 */
 public FinishedV3(boolean client, byte[] handshake, SymmetricKey key,
		   SSLCrypto crypto)
   throws IOException
{
    super(crypto);
    this.client = client;

    try {
	// An algorithm lookup failure becomes a fatal alert: decrypt_error under TLS1 and
	// handshake_failure under SSL3.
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
public FinishedV3(boolean client, byte[] handshake, SymmetricKey key,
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

    // input compares against md5Hash and shaHash, so it can run only after computeDigest has set
    // them.
    input(in);
}

private void computeDigest(byte[] handshake, SymmetricKey key)
    throws AlgorithmIdentifierException, IOException
{
    // Two MACHashV3 instances, selected by the first argument, produce the two values from the
    // same key, label and handshake bytes.
    MACHashV3 h = (MACHashV3)
	MACHash.getInstance(1, ProtocolVersion.SSL3, sslCrypto);
    md5Hash = h.generateMAC(key, getLabel(), handshake);

    h = (MACHashV3)
	MACHash.getInstance(2, ProtocolVersion.SSL3, sslCrypto);
    shaHash = h.generateMAC(key, getLabel(), handshake);
}

public int getHandshakeType() {
    return handshakeType;
}

private byte[] getLabel() {
    return (client ? clientSSL : serverSSL);
}

public void input(InputStream in) throws IOException {
    byte[] md5HashIn = new byte[16];
    byte[] shaHashIn = new byte[20];

    Utils.inputByteArray(md5HashIn, in);
    Utils.inputByteArray(shaHashIn, in);

    // A mismatch in either value throws with the expected and received hex and the EXC_BAD_MAC
    // code.
    if (!Utils.areEqual(md5HashIn, md5Hash)
	|| !Utils.areEqual(shaHashIn, shaHash)) {
	throw new AlertException("Incorrect handshake hash: should be "
				 + toString()
				 + "; is md5 = "
				 + Utils.toHexString(md5HashIn)
				 + ", sha = "
				 + Utils.toHexString(shaHashIn),
				 AlertException.SSL_TLS,
				 new Alert(Alert.Level.FATAL,
					   Alert.Error.HANDSHAKE_FAILURE)
				 , AlertException.EXC_BAD_MAC);
    }
}

public int length() {
    return md5Hash.length + shaHash.length;
}

public void output(OutputStream out) throws IOException {
    out.write(md5Hash);
    out.write(shaHash);
}

public String toString() {
    return "md5 = " + Utils.toHexString(md5Hash)
 	+ ", sha = " + Utils.toHexString(shaHash);
  }

}
