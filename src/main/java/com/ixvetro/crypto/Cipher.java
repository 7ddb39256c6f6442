package com.ixvetro.crypto;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher over the JCA: RSA PKCS#1 v1.5 with a PublicKey or PrivateKey, or a symmetric cipher
 * with a SymmetricKey (DES, 3DES, RC2, AES and Blowfish in CBC mode without padding, or RC4).
 * <p>
 * The first encrypt or decrypt call after getInstance or initialize sets the direction. A
 * symmetric cipher keeps its state from one call to the next (the CBC chain or the RC4 key
 * stream), as the SSL record layer needs. An RSA cipher handles one block per call.
 */
public class Cipher {

    private javax.crypto.Cipher cipher;
    private java.security.Key key;
    private AlgorithmParameterSpec params;
    private String transformation;
    private boolean rsa;
    private int blockSize;
    private int mode;
    private RandomBitsSource rbs;

    protected Cipher() {
    }

    public static Cipher getInstance(AlgorithmIdentifier algID, Key key)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        Cipher c = new Cipher();
        c.initialize(algID, key);
        return c;
    }

    /**
     * Sets up the cipher afresh for this algorithm and key. For CBC ciphers algID must be a
     * CBCAlgorithmIdentifier (an RC2AlgorithmIdentifier for RC2) carrying the IV.
     */
    public void initialize(AlgorithmIdentifier algID, Key key)
            throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
        String oid = algID.getOID();
        String keyAlg;
        rsa = false;
        if (oid.equals(AlgID.rsaEncryption.getOID())) {
            transformation = "RSA/ECB/PKCS1Padding";
            keyAlg = null;
            rsa = true;
        } else if (oid.equals(AlgID.RC4.getOID())) {
            transformation = keyAlg = "ARCFOUR";
        } else if (oid.equals(AlgID.desCBC.getOID())) {
            transformation = "DES/CBC/NoPadding";
            keyAlg = "DES";
        } else if (oid.equals(AlgID.DES_EDE3_CBC.getOID())) {
            transformation = "DESede/CBC/NoPadding";
            keyAlg = "DESede";
        } else if (oid.equals(AlgID.RC2_CBC.getOID())) {
            transformation = "RC2/CBC/NoPadding";
            keyAlg = "RC2";
        } else if (oid.equals(AlgID.aes128_CBC.getOID()) || oid.equals(AlgID.aes256_CBC.getOID())) {
            transformation = "AES/CBC/NoPadding";
            keyAlg = "AES";
        } else if (oid.equals(AlgID.BLOWFISH.getOID())) {
            transformation = "Blowfish/CBC/NoPadding";
            keyAlg = "Blowfish";
        } else {
            throw new AlgorithmIdentifierException("Unknown cipher algorithm " + algID);
        }

        params = null;
        if (rsa) {
            if (key instanceof PublicKey)
                this.key = ((PublicKey) key).getJCAKey();
            else if (key instanceof PrivateKey)
                this.key = ((PrivateKey) key).key;
            else
                throw new InvalidKeyException("RSA needs a PublicKey or PrivateKey");
        } else {
            if (!(key instanceof SymmetricKey))
                throw new InvalidKeyException(transformation + " needs a SymmetricKey");
            byte[] bytes = ((SymmetricKey) key).getBytes();
            this.key = new SecretKeySpec(bytes, keyAlg);
            if (algID instanceof RC2AlgorithmIdentifier) {
                int bits = ((RC2AlgorithmIdentifier) algID).getEffectiveKeyBits();
                params = new RC2ParameterSpec(bits != 0 ? bits : 8 * bytes.length, ((RC2AlgorithmIdentifier) algID).getIV());
            } else if (algID instanceof CBCAlgorithmIdentifier) {
                params = new IvParameterSpec(((CBCAlgorithmIdentifier) algID).getIV());
            } else if (!oid.equals(AlgID.RC4.getOID())) {
                throw new AlgorithmIdentifierException(transformation + " needs an IV");
            }
        }

        try {
            cipher = javax.crypto.Cipher.getInstance(transformation);
            // a trial init, so that an unusable key is reported here
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, this.key, params, RandomBitsSource.secureRandom(rbs));
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.toString());
        } catch (GeneralSecurityException e) {
            throw new AlgorithmIdentifierException(e.toString());
        }
        blockSize = Math.max(1, cipher.getBlockSize());
        mode = 0;
    }

    public byte[] encrypt(byte[] in) throws CipherException {
        return process(javax.crypto.Cipher.ENCRYPT_MODE, in);
    }

    public byte[] decrypt(byte[] in) throws CipherException {
        return process(javax.crypto.Cipher.DECRYPT_MODE, in);
    }

    private byte[] process(int m, byte[] in) throws CipherException {
        if (cipher == null)
            throw new CipherException("Cipher has been erased");
        try {
            if (mode == 0) {
                cipher.init(m, key, params, RandomBitsSource.secureRandom(rbs));
                mode = m;
            }
            if (rsa)
                return cipher.doFinal(in);
            byte[] out = cipher.update(in);
            return out != null ? out : new byte[0];
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.toString());
        }
    }

    /**
     * The block size in bytes: 8 or 16 for CBC ciphers, 1 for RC4 and RSA.
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * The source of the random padding for RSA encryption; null means the default source.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
        this.rbs = rbs;
    }

    /**
     * Drops the key and the cipher; the cipher cannot be used until initialized again.
     */
    public void erase() {
        cipher = null;
        key = null;
        params = null;
    }

    public String toString() {
        return String.valueOf(transformation);
    }
}
