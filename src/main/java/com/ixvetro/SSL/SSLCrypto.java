/*
 * Hands out the crypto objects the SSL code needs (ciphers, Diffie-Hellman, digests, signatures,
 * random sources) by passing each request to the matching static getInstance of the crypto
 * library. A provider class registered with setClass replaces the whole factory: getInstance then
 * builds that class, so its overridden methods serve every later request. The registered class is
 * static state shared by all callers.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Key;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Create instances of standard crypto interfaces, so it can be
 * extended/replaced by third-party providers
 */
public class SSLCrypto {
    
    /**
     * Provider subclass to build in getInstance; while null, the plain SSLCrypto is used.
     */
    private static Class sslCryptoClass;

    public Cipher getCipherInstance(AlgorithmIdentifier algID, Key key) throws 
																								AlgorithmIdentifierException,
																								InvalidKeyException,
																								CipherException {
	return Cipher.getInstance(algID,key);
    }
    
    public DiffieHellman getDiffieHellmanInstance() 
	throws AlgorithmIdentifierException
    {
	return DiffieHellman.getInstance();
    }

    public DiffieHellman getDiffieHellmanInstance(RandomBitsSource rbs,int i)
	throws AlgorithmIdentifierException
	{
	    return DiffieHellman.getInstance(rbs,i);
	}

    public DiffieHellman getDiffieHellmanInstance(BigInteger prime,
						  BigInteger generator,
						  RandomBitsSource rbs)
	throws AlgorithmIdentifierException
	{
	    return DiffieHellman.getInstance(prime,generator,rbs);
	}


    // get instance of SSLCrypto from provider
    public static SSLCrypto getInstance() throws IOException{
	// With no provider registered, callers get this base factory, which goes straight to the
	// crypto library.
	if (sslCryptoClass==null)
	    return new SSLCrypto();
	try {
	    // Reflective construction needs an accessible no-argument constructor; if the class is not
	    // an SSLCrypto subclass, the cast throws ClassCastException, handled below.
	    return (SSLCrypto)sslCryptoClass.newInstance();
	} catch (IllegalAccessException ex) {
	    // Each construction failure becomes a fatal alert: INTERNAL_ERROR for TLS1, with
	    // HANDSHAKE_FAILURE added for SSL3, matching how the cipher code reports setup errors.
	    AlertException ae=new AlertException("Unable to instantiate "+sslCryptoClass.getName()+":"+ex,AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
	    throw ae;
	} catch (InstantiationException ex) {
	    AlertException ae=new AlertException("Unable to instantiate "+sslCryptoClass.getName()+":"+ex,AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
	    throw ae;
	} catch (ClassCastException ex) {
	    AlertException ae=new AlertException("Class does not implement  "+sslCryptoClass.getName()+":"+ex,AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
	    throw ae;
	}	
    }

    public MessageDigest getMessageDigestInstance(AlgorithmIdentifier id)
	throws AlgorithmIdentifierException
    {
	return MessageDigest.getInstance(id);
    }

    public RandomBitsSource getRBS(RandomBitsSource rbs)
    {
	// A null argument falls back to the library's default source, so callers may pass null when
	// they have no source of their own.
	if (rbs == null)
	    return RandomBitsSource.getDefault();
	else
	    return rbs;
    }


    public Signature getSignatureInstance(AlgorithmIdentifier  aid)
	throws AlgorithmIdentifierException
    {
	return Signature.getInstance(aid);
    }

    public Signature getSignatureInstance(PrivateKey key) 
	throws SignatureException
    {
	return Signature.getInstance(key);
    }

    public Signature getSignatureInstance(PublicKey key) 
	throws AuthenticationException
    {
	return Signature.getInstance(key);
    }

    /**
     * Only getInstance calls made after this see the new class; factories already built keep their
     * behaviour.
     */
    protected static void setClass(Class providerClass) {
	sslCryptoClass = providerClass;
    }

}
