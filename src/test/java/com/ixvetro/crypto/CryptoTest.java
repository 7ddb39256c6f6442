package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Checks the cipher state kept across records and the raw-hash RSA and DSA signatures.
 */
class CryptoTest {

    private static final SecureRandom random = new SecureRandom();

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Encrypts two records with one Cipher and decrypts them with another; the second
     * ciphertext must continue the stream that one JCA cipher makes over both records.
     */
    private static void checkChained(AlgorithmIdentifier algID, byte[] key, String jcaName,
            String keyAlg, AlgorithmParameterSpec spec) throws Exception {
        byte[] r1 = randomBytes(32);
        byte[] r2 = randomBytes(48);

        Cipher enc = Cipher.getInstance(algID, new SymmetricKey(key));
        byte[] c1 = enc.encrypt(r1);
        byte[] c2 = enc.encrypt(r2);

        javax.crypto.Cipher ref = javax.crypto.Cipher.getInstance(jcaName);
        ref.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlg), spec);
        byte[] both = new byte[r1.length + r2.length];
        System.arraycopy(r1, 0, both, 0, r1.length);
        System.arraycopy(r2, 0, both, r1.length, r2.length);
        byte[] whole = ref.doFinal(both);
        assertArrayEquals(Arrays.copyOfRange(whole, r1.length, whole.length), c2);

        Cipher dec = Cipher.getInstance(algID, new SymmetricKey(key));
        assertArrayEquals(r1, dec.decrypt(c1));
        assertArrayEquals(r2, dec.decrypt(c2));
    }

    @Test
    void cbcAndRc4KeepStateAcrossRecords() throws Exception {
        byte[] iv = randomBytes(16);
        checkChained(new CBCAlgorithmIdentifier(AlgID.aes128_CBC.getOID(), iv), randomBytes(16),
            "AES/CBC/NoPadding", "AES", new IvParameterSpec(iv));
        checkChained(AlgID.RC4, randomBytes(16), "ARCFOUR", "ARCFOUR", null);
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
            PrivateKey priv = rsa ? new RSAPrivateKey((RSAPrivateCrtKey) kp.getPrivate()) : new PrivateKey(kp.getPrivate());
            PublicKey pub = rsa ? ((RSAPrivateKey) priv).getPublicKey() : new PublicKey(kp.getPublic());

            Signature s = Signature.getInstance(priv);
            s.setHash(hash);
            byte[] sig = s.sign();

            java.security.Signature ref = java.security.Signature.getInstance("NONEwith" + alg);
            ref.initVerify(kp.getPublic());
            ref.update(hash);
            assertTrue(ref.verify(sig), alg);

            Signature v = Signature.getInstance(pub);
            v.setHash(hash);
            v.setSigBytes(sig);
            assertTrue(v.verify(), alg);
            sig[sig.length - 1] ^= 1;
            v.setSigBytes(sig);
            assertFalse(v.verify(), alg);
        }
    }
}
