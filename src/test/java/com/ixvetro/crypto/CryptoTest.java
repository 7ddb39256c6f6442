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
    void rsaHashSignatureIsPlainPkcs1() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RSAPrivateKey priv = new RSAPrivateKey((RSAPrivateCrtKey) kp.getPrivate());
        byte[] hash = randomBytes(36);

        Signature s = Signature.getInstance(priv);
        s.setHash(hash);
        byte[] sig = s.sign();

        java.security.Signature ref = java.security.Signature.getInstance("NONEwithRSA");
        ref.initVerify(kp.getPublic());
        ref.update(hash);
        assertTrue(ref.verify(sig));

        Signature v = Signature.getInstance(priv.getPublicKey());
        v.setHash(hash);
        v.setSigBytes(sig);
        assertTrue(v.verify());
        sig[sig.length - 1] ^= 1;
        v.setSigBytes(sig);
        assertFalse(v.verify());
    }

    @Test
    void dsaHashSignatureIsRawDsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] hash = randomBytes(20);

        Signature s = Signature.getInstance(new PrivateKey(kp.getPrivate()));
        s.setHash(hash);
        byte[] sig = s.sign();

        java.security.Signature ref = java.security.Signature.getInstance("NONEwithDSA");
        ref.initVerify(kp.getPublic());
        ref.update(hash);
        assertTrue(ref.verify(sig));

        Signature v = Signature.getInstance(new PublicKey(kp.getPublic()));
        v.setHash(hash);
        v.setSigBytes(sig);
        assertTrue(v.verify());
        sig[sig.length - 1] ^= 1;
        v.setSigBytes(sig);
        assertFalse(v.verify());
    }
}
