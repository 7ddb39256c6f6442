/*
 * Signs a random hash with the library's Signature for fresh 1024-bit RSA and DSA keys. The
 * signature is checked with the JDK's NONEwith verifier and with the library's own verifier, and a
 * copy with its last bit flipped must fail.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.jupiter.api.Test;

/**
 * Checks the raw-hash RSA and DSA signatures.
 */
class CryptoTest {

    private static final SecureRandom random = new SecureRandom();

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    @Test
    void hashSignaturesAreRawRsaAndDsa() throws Exception {
        for (String alg : new String[] { "RSA", "DSA" }) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
            g.initialize(1024);
            KeyPair kp = g.generateKeyPair();
            boolean rsa = alg.equals("RSA");
            // RSA: the 36-byte MD5 + SHA-1 value with no DigestInfo; DSA: the 20-byte SHA-1 value
            byte[] hash = randomBytes(rsa ? 36 : 20);
            // The RSA key is wrapped from its CRT form and supplies its own public key; DSA keys
            // are wrapped as generic keys.
            PrivateKey priv = rsa ? new RSAPrivateKey((RSAPrivateCrtKey) kp.getPrivate()) : new PrivateKey(kp.getPrivate());
            PublicKey pub = rsa ? ((RSAPrivateKey) priv).getPublicKey() : new PublicKey(kp.getPublic());

            Signature s = Signature.getInstance(priv);
            s.setHash(hash);
            byte[] sig = s.sign();

            // NONEwithRSA and NONEwithDSA treat the given bytes as the digest itself, so agreement
            // shows the library signs the raw hash.
            java.security.Signature ref = java.security.Signature.getInstance("NONEwith" + alg);
            ref.initVerify(kp.getPublic());
            ref.update(hash);
            assertTrue(ref.verify(sig), alg);

            Signature v = Signature.getInstance(pub);
            v.setHash(hash);
            v.setSigBytes(sig);
            assertTrue(v.verify(), alg);
            // Flipping one bit of the last byte must make verification fail.
            sig[sig.length - 1] ^= 1;
            v.setSigBytes(sig);
            assertFalse(v.verify(), alg);
        }
    }
}
