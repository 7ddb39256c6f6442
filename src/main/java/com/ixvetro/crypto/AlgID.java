/*
 * Shared AlgorithmIdentifier constants naming the digest, cipher and signature algorithms by
 * dotted OID. Cipher, MessageDigest, PublicKey and Signature match on getOID() string equality,
 * not object identity, so any AlgorithmIdentifier with the same OID selects the same algorithm.
 */
package com.ixvetro.crypto;

/**
 * The algorithm identifiers used by the SSL code, with their standard object identifiers.
 */
public class AlgID {

    /**
     * Cipher maps this to RSA/ECB/PKCS1Padding, and PublicKey and Signature return it for RSA
     * keys.
     */
    public static final AlgorithmIdentifier rsaEncryption = new AlgorithmIdentifier("1.2.840.113549.1.1.1");
    public static final AlgorithmIdentifier md5 = new AlgorithmIdentifier("1.2.840.113549.2.5");
    public static final AlgorithmIdentifier sha_1 = new AlgorithmIdentifier("1.3.14.3.2.26");

    public static final AlgorithmIdentifier desCBC = new AlgorithmIdentifier("1.3.14.3.2.7");
    public static final AlgorithmIdentifier DES_EDE3_CBC = new AlgorithmIdentifier("1.2.840.113549.3.7");
    public static final AlgorithmIdentifier RC2_CBC = new AlgorithmIdentifier("1.2.840.113549.3.2");
    /**
     * RC4 is the only symmetric cipher that Cipher accepts without an IV.
     */
    public static final AlgorithmIdentifier RC4 = new AlgorithmIdentifier("1.2.840.113549.3.4");
    /**
     * Both AES identifiers map to the same AES/CBC transformation; the key's byte length alone
     * sets the key size.
     */
    public static final AlgorithmIdentifier aes128_CBC = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.2");
    public static final AlgorithmIdentifier aes256_CBC = new AlgorithmIdentifier("2.16.840.1.101.3.4.1.42");
    public static final AlgorithmIdentifier BLOWFISH = new AlgorithmIdentifier("1.3.6.1.4.1.3029.1.2");

    public static final AlgorithmIdentifier dsa = new AlgorithmIdentifier("1.2.840.10040.4.1");
    public static final AlgorithmIdentifier dsaOld = new AlgorithmIdentifier("1.3.14.3.2.12");
    /**
     * Signature.getDigestEncryptionAlgID returns this for DSA keys.
     */
    public static final AlgorithmIdentifier dsaWithSHA1 = new AlgorithmIdentifier("1.2.840.10040.4.3");
    public static final AlgorithmIdentifier dsaWithSHA = new AlgorithmIdentifier("1.3.14.3.2.13");
    public static final AlgorithmIdentifier dsaWithSHA1Old = new AlgorithmIdentifier("1.3.14.3.2.27");
}
