/*
 * Builds and parses the client key exchange message in its TLS 1.0 form, which differs from the
 * SSL 3.0 form in that the RSA-encrypted pre-master secret is preceded by a 2-byte length. On the
 * sending side computeDH or computeRSA fill gx, k, pms and encryptedPMS. On the receiving side
 * input reads either the peer's Diffie-Hellman value or the length-prefixed ciphertext, then
 * checks the decrypted secret and swaps in a random one when it is bad. length and output add the
 * 2-byte prefix only on the RSA path, which is the one where gx stays null.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Key exchange between client and server. See the SSL3.0 or TLS 1.0 spec for
 * details.
 */
public class ClientKeyExchangeV31 extends ClientKeyExchange {

protected void computeDH(BigInteger p, BigInteger g,
			 BigInteger y, RandomBitsSource rng)
    throws IOException
{
    try {
	// The Diffie-Hellman object must exist before myValue and getKey run; a lookup failure gives
	// internal_error under TLS1 and handshake_failure under SSL_TLS.
	dh = sslCrypto.getDiffieHellmanInstance(p, g, rng);
    } catch (AlgorithmIdentifierException e) {
	AlertException e2 = new AlertException(e.toString(),
					       AlertException.TLS1,
					       new Alert(Alert.Level.FATAL,
							 Alert.Error.INTERNAL_ERROR));
	e2.addAlert(AlertException.SSL_TLS,
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));

	throw e2;
    }
    gx = new Biguint(dh.myValue());
    k = dh.getKey(y);
}

protected void computeRSA(RandomBitsSource rng) throws IOException {
    // 46 random bytes follow the 2-byte client version
    byte[] randomBytes = new byte[46];

    rng.randomBytes(randomBytes);

    // Capacity 48 matches the 2 version bytes written by latestClientVersion plus the 46 random
    // bytes.
    UnsyncByteArrayOutputStream out =
	new UnsyncByteArrayOutputStream(48);
    try {
	latestClientVersion.output(out);
	out.write(randomBytes);
    } catch (IOException e) {
	// Writing to an in-memory stream is not expected to fail, so an IOException here becomes an
	// InternalError.
	throw new InternalError(e.toString());
    }

    // 48-byte pre-master secret: version followed by random bytes
    pms = new SymmetricKey(out.toByteArray());

    try {
	Cipher c = sslCrypto.getCipherInstance(AlgID.rsaEncryption, publicKey);
	c.setRandomBitsSource(rng);
	// The 48-byte secret is RSA-encrypted under the peer's public key; rng feeds the cipher's
	// randomness.
	encryptedPMS = c.encrypt(pms.getBytes());
	c.erase();
    } catch (AlgorithmIdentifierException e) {
	// Each encryption-step failure maps to internal_error under TLS1 and handshake_failure under
	// SSL3.
	AlertException e2 = new AlertException(e.toString(),
					       AlertException.TLS1,
					       new Alert(Alert.Level.FATAL,
							 Alert.Error.INTERNAL_ERROR));
	e2.addAlert(AlertException.SSL3,
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));
	throw e2;
    } catch (CipherException e) {
	AlertException e2 = new AlertException(e.toString(),
					       AlertException.TLS1,
					       new Alert(Alert.Level.FATAL,
							 Alert.Error.INTERNAL_ERROR));
	e2.addAlert(AlertException.SSL3,
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));

	throw e2;
    } catch (InvalidKeyException e) {
	AlertException e2 = new AlertException(e.toString(),
					       AlertException.TLS1,
					       new Alert(Alert.Level.FATAL,
							 Alert.Error.INTERNAL_ERROR));
	e2.addAlert(AlertException.SSL3,
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));

	throw e2;
    }
}

protected void erasePMS() {
    // k is replaced by zero, and pms is erased only if one was created.
    k = BigInteger.valueOf(0);
    if (pms != null)
	pms.erase();
}

public void input(InputStream in) throws IOException {
    if (pendingCS.getKeyExchange() == CipherSpec.DH) {
	// In the Diffie-Hellman branch the body is only the peer's public value, with no extra prefix.
	gx = new Biguint(in);
    } else {
 	// On entry encryptedPMSLengthInput covers the whole body, and taking 2 off for the length
 	// prefix leaves the ciphertext length, e.g. 130 becomes 128. The field keeps the reduced
 	// value.
 	encryptedPMSLengthInput -= 2;
		
 	// The prefix read must equal that figure exactly, or the message is rejected with a fatal
 	// decode_error.
 	if (Utils.inputShort(in) != encryptedPMSLengthInput)
 	    throw new AlertException("Incorrect message format",
 				     AlertException.TLS1,
 				     new Alert(Alert.Level.FATAL,
 					       Alert.Error.DECODE_ERROR)
 				     );
		
 	encryptedPMS = new byte[encryptedPMSLengthInput];
		
 	Utils.inputByteArray(encryptedPMS, in);
 	boolean bad = false;
	try {
	    Cipher c = sslCrypto.getCipherInstance(AlgID.rsaEncryption, privateKey);
	    pms = new SymmetricKey(c.decrypt(encryptedPMS));
	    c.erase();
	    // A secret that is not 48 bytes long is bad. With allowBadPMS only the major version must
	    // match, and the minor version may be 0 or 1.
	    if (pms.getBytes().length != 48)
		bad = true;
	    else if (allowBadPMS) {
		// Example with latestClientVersion 3.1 and allowBadPMS set: secrets starting 03 00 or 03
		// 01 pass, while 03 02 or 02 01 are marked bad.
		if (!(pms.getBytes()[0] == latestClientVersion.getMajor() &&
		      (pms.getBytes()[1] == 0 ||
		      pms.getBytes()[1] == 1)))
		    bad = true;
	    }
	    else {
		// Without allowBadPMS, both version bytes must equal latestClientVersion.
		if (!latestClientVersion.equals(new ProtocolVersion(pms.getBytes()[0],
								    pms.getBytes()[1])))
		    bad = true;
	    }
	} catch (CipherException e) {
	    // A decryption failure is folded into the bad-secret path instead of raising an alert.
	    bad= true;
	} catch (InvalidKeyException e) {
	    // Key or algorithm problems on this side end the handshake with decrypt_error under TLS1
	    // and handshake_failure under SSL3.
	    AlertException e2 = new AlertException(e.toString(),
						   AlertException.TLS1,
						   new Alert(Alert.Level.FATAL,
							     Alert.Error.DECRYPT_ERROR));
	    e2.addAlert(AlertException.SSL3,
			new Alert(Alert.Level.FATAL,
				  Alert.Error.HANDSHAKE_FAILURE));

	    throw e2;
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
	if (bad) {
	    // on a bad pre-master secret continue with a random one
	    // instead of reporting the failure
	    byte[] secret = new byte[48];
	    rng.randomBytes(secret);
	    pms = new SymmetricKey(secret);
	}
    }
}

public int length() {
    // The extra 2 bytes are the length prefix that output writes on the RSA path; a DH message
    // adds nothing.
    return (gx != null ? 0 : 2) + super.length();
}

public void output(OutputStream out) throws IOException {
    if (gx == null) {
	// Written before the body from super.output so that the receiver's input finds the prefix
	// first; its value is the ciphertext length.
	Utils.outputShort(encryptedPMS.length,
		    out);
    }

    super.output(out);
}

public String toString() {
    // gx is set only on the Diffie-Hellman path, so it decides which state is shown.
    if (gx != null)
	return "gx = " + gx + ", dh = " + dh + ", k = " + k;
    else
	return "pms = " + Utils.toHexString(pms.getBytes());
}

} // ClientKeyExchangeV31
