package com.ixvetro.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA public key given by its modulus and public exponent. The JCA key is made when the key is
 * first used, so a key the JDK refuses (for instance a modulus under 512 bits) gives an
 * InvalidKeyException from Cipher or an AuthenticationException from Signature.
 */
public class RSAPublicKey extends PublicKey implements RSAKey {

    private final BigInteger modulus;
    private final BigInteger exponent;

    public RSAPublicKey(BigInteger modulus, BigInteger exponent) {
        super(null);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public AlgorithmIdentifier getAlgID() {
        return AlgID.rsaEncryption;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    /**
     * The public exponent.
     */
    public BigInteger getExponent() {
        return exponent;
    }

    java.security.PublicKey getJCAKey() throws InvalidKeyException {
        if (key == null) {
            try {
                key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e.toString());
            }
        }
        return key;
    }
}
