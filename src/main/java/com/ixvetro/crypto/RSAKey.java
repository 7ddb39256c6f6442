package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * An RSA key: its modulus and its exponent (public or private, depending on the key).
 */
public interface RSAKey {

    public BigInteger getModulus();

    public BigInteger getExponent();
}
