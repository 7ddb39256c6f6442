package com.ixvetro.crypto;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * An RSA private key, made from the JCA key that KeyPairGenerator("RSA") or a PKCS#12 file gives.
 * It can serve as the server's temporary export key, whose public part getPublicKey gives.
 */
public class RSAPrivateKey extends PrivateKey implements RSAKey {

    public RSAPrivateKey(RSAPrivateCrtKey key) {
        super(key);
    }

    public BigInteger getModulus() {
        return ((RSAPrivateCrtKey) key).getModulus();
    }

    /**
     * The private exponent.
     */
    public BigInteger getExponent() {
        return ((RSAPrivateCrtKey) key).getPrivateExponent();
    }

    /**
     * The matching public key: the modulus and the public exponent.
     */
    public RSAPublicKey getPublicKey() {
        return new RSAPublicKey(getModulus(), ((RSAPrivateCrtKey) key).getPublicExponent());
    }
}
