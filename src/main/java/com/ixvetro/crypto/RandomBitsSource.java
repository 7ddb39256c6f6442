package com.ixvetro.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * A source of random bytes over a java.util.Random, normally a SecureRandom. The JCA operations
 * that need randomness (RSA encryption padding, DSA signing) use it when it is a SecureRandom,
 * and the shared default SecureRandom otherwise.
 */
public class RandomBitsSource {

    private static final RandomBitsSource defaultSource = new RandomBitsSource(new SecureRandom());

    private final Random random;

    public RandomBitsSource(Random random) {
        this.random = random;
    }

    /**
     * The shared source over one SecureRandom.
     */
    public static RandomBitsSource getDefault() {
        return defaultSource;
    }

    public void randomBytes(byte[] b) {
        random.nextBytes(b);
    }

    /**
     * A random non-negative number of at most the given number of bits.
     */
    public BigInteger randomBigInteger(int bits) {
        return new BigInteger(bits, random);
    }

    /**
     * The SecureRandom for JCA calls; rbs may be null, meaning the default source.
     */
    static SecureRandom secureRandom(RandomBitsSource rbs) {
        if (rbs != null && rbs.random instanceof SecureRandom)
            return (SecureRandom) rbs.random;
        return (SecureRandom) defaultSource.random;
    }
}
