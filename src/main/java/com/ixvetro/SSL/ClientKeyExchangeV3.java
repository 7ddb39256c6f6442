/*
 * Builds and parses the client key exchange message in its SSL 3.0 form, which carries either a
 * Diffie-Hellman public value or an RSA-encrypted 48-byte pre-master secret. On the sending side
 * computeDH or computeRSA fills the shared fields gx, k, pms and encryptedPMS. On the receiving
 * side input picks its branch from pendingCS's key exchange and leaves pms holding either the
 * decrypted secret or a random one. erasePMS clears the secret material afterwards, and toString
 * shows the DH values when gx is set and the pre-master secret otherwise.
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
import java.math.BigInteger;

/**
 * Key exchange between client and server. See the SSL3.0 or TLS 1.0 spec for
 * details.
 */
public class ClientKeyExchangeV3 extends ClientKeyExchange {

protected void computeDH(BigInteger p, BigInteger g,
			 BigInteger y, RandomBitsSource rng)
    throws IOException
{
    try {
	// The Diffie-Hellman object must exist before myValue and getKey are called below: gx becomes
	// our public value for the peer, and k the shared key derived from the peer's value y.
	dh = sslCrypto.getDiffieHellmanInstance(p, g, rng);
    } catch (AlgorithmIdentifierException e) {
	// The exception carries one fatal alert per protocol key: internal_error under TLS1 and
	// handshake_failure under SSL_TLS.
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

    // Capacity 48 matches the 2 version bytes plus the 46 random bytes written below.
    UnsyncByteArrayOutputStream out =
	new UnsyncByteArrayOutputStream(48);
    try {
	latestClientVersion.output(out);
	out.write(randomBytes);
    } catch (IOException e) {
	// Writing to an in-memory stream is not expected to fail, so an IOException here becomes an
	// InternalError rather than an alert.
	throw new InternalError(e.toString());
    }

    // 48-byte pre-master secret: version followed by random bytes
    pms = new SymmetricKey(out.toByteArray());

    try {
	Cipher c = sslCrypto.getCipherInstance(AlgID.rsaEncryption, publicKey);
	c.setRandomBitsSource(rng);
	// encryptedPMS is the RSA ciphertext of the 48-byte secret under the peer's public key, and
	// the cipher draws its randomness from rng.
	encryptedPMS = c.encrypt(pms.getBytes());
	c.erase();
    } catch (AlgorithmIdentifierException e) {
	// Each failure in the encryption step maps to internal_error under TLS1 and handshake_failure
	// under SSL3.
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
    // k is replaced by zero rather than erased in place.
    k = BigInteger.valueOf(0);
    if (pms != null)
	pms.erase();
}

public void input(InputStream in) throws IOException {
    if (pendingCS.getKeyExchange() == CipherSpec.DH) {
	// In the Diffie-Hellman branch the message body is only the peer's public value.
	gx = new Biguint(in);
    } else {
 	// The ciphertext length comes from encryptedPMSLengthInput, which is set before this call; in
 	// this form no length prefix is read first.
 	encryptedPMS = new byte[encryptedPMSLengthInput];
 	Utils.inputByteArray(encryptedPMS, in);
 	boolean bad = false;
	try {
	    Cipher c = sslCrypto.getCipherInstance(AlgID.rsaEncryption, privateKey);
	    pms = new SymmetricKey(c.decrypt(encryptedPMS));
	    c.erase();
	    // A secret that is not 48 bytes long is bad. With allowBadPMS, version 3.0 inside the
	    // secret is accepted even when it differs from latestClientVersion.
	    if (pms.getBytes().length != 48)
		bad = true;
	    else if (allowBadPMS) {
		// Example with latestClientVersion 3.1 and allowBadPMS set: a secret starting 03 00 or 03
		// 01 is accepted, and one starting 03 02 is marked bad.
		if (!(pms.getBytes()[0] == 0x03 &&
		      pms.getBytes()[1] == 0x00) &&
		    !latestClientVersion.equals(new ProtocolVersion(pms.getBytes()[0],
								    pms.getBytes()[1])))
		    bad = true;
	    } else {
		if (!latestClientVersion.equals(new ProtocolVersion(pms.getBytes()[0],
								    pms.getBytes()[1])))
		    bad = true;
	    }
	} catch (CipherException e) {
	    // A decryption failure is treated like a bad secret rather than raising an alert, so it
	    // reaches the random replacement below.
	    bad= true;
	} catch (InvalidKeyException e) {
	    // A key or algorithm problem on this side still ends the handshake, with decrypt_error
	    // under TLS1 and handshake_failure under SSL3.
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

public String toString() {
    // gx is set only on the Diffie-Hellman path, so it decides which state is shown.
    if (gx != null)
	return "gx = " + gx + ", dh = " + dh + ", k = " + k;
    else
	return "pms = " + Utils.toHexString(pms.getBytes());
}

}
