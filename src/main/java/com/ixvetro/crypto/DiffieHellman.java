package com.ixvetro.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * One side of a Diffie-Hellman key agreement over the group (p, g), with a fresh private value x.
 */
public class DiffieHellman {

    private final BigInteger p;
    private final BigInteger x;
    private final BigInteger myValue;

    private DiffieHellman(BigInteger p, BigInteger g, BigInteger x) {
        this.p = p;
        this.x = x;
        this.myValue = g.modPow(x, p);
    }

    /**
     * Uses a 1024-bit group of the JDK and the default random source.
     */
    public static DiffieHellman getInstance() throws AlgorithmIdentifierException {
        return getInstance(RandomBitsSource.getDefault(), 1024);
    }

    /**
     * Uses the JDK's predefined group of the given size in bits (512, 768, 1024, 1536, 2048 ...;
     * other sizes make the JDK generate a group, which is slow).
     */
    public static DiffieHellman getInstance(RandomBitsSource rbs, int bits) throws AlgorithmIdentifierException {
        DHParameterSpec spec;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
            kpg.initialize(bits);
            spec = ((DHPublicKey) kpg.generateKeyPair().getPublic()).getParams();
        } catch (GeneralSecurityException e) {
            throw new AlgorithmIdentifierException(e.toString());
        } catch (IllegalArgumentException e) {
            throw new AlgorithmIdentifierException(e.toString());
        }
        return getInstance(spec.getP(), spec.getG(), rbs);
    }

    /**
     * Uses the given group; rbs may be null, meaning the default source.
     */
    public static DiffieHellman getInstance(BigInteger p, BigInteger g, RandomBitsSource rbs)
            throws AlgorithmIdentifierException {
        if (rbs == null)
            rbs = RandomBitsSource.getDefault();
        BigInteger x;
        do {
            x = rbs.randomBigInteger(p.bitLength() - 1);
        } while (x.compareTo(BigInteger.ONE) <= 0);
        return new DiffieHellman(p, g, x);
    }

    /**
     * g^x mod p, the value sent to the other side.
     */
    public BigInteger myValue() {
        return myValue;
    }

    /**
     * y^x mod p, the shared secret for the other side's value y.
     */
    public BigInteger getKey(BigInteger y) {
        return y.modPow(x, p);
    }
}
