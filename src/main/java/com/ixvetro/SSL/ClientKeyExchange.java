/*
 * Base for the key exchange handshake body, holding state shared by its version-specific
 * subclasses. getClientKeyExchange picks the subclass. An initialize overload then either stores
 * the receiving parameters and parses the body from a stream, or builds the outgoing body through
 * computeRSA or computeDH. length and output serialize gx when it is set and the encrypted
 * premaster bytes otherwise, and erase drops the key references before calling the subclass
 * erasePMS.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ClientKeyExchange body. This is really an abstract class. A reference
 * to it can only be obtained after calling the static method.
 */

public abstract class ClientKeyExchange extends HandshakeBody
{
    
    private final static int handshakeType = HandshakeBody.CLIENT_KEY_EXCHANGE;
    /**
     * Set by setClass and shared by every caller because it is static; when non-null, versions
     * other than TLS1 get an instance of this class built through its no-argument constructor
     * instead of ClientKeyExchangeV3.
     */
    private static Class clientKeyExchangeClassV3;
    
    protected PublicKey publicKey;
    protected ProtocolVersion latestClientVersion;
    protected SSLCrypto sslCrypto;
    protected Biguint gx;
    protected DiffieHellman dh;  // The Diffie-Hellman instance
    protected BigInteger k;
    protected SymmetricKey pms;
    protected byte[] encryptedPMS;
    protected CipherSpec pendingCS;
    protected PrivateKey privateKey;
    protected int encryptedPMSLengthInput;
    protected RandomBitsSource rng;
    protected boolean allowBadPMS;
    
    /**
     * Does the computation for RSA
     */
    protected abstract void computeRSA(RandomBitsSource rng) throws IOException;
    
    /**
     * Does the computation for DH
     */
    protected abstract void computeDH(BigInteger p, BigInteger g, BigInteger y, 
                                  RandomBitsSource rng) throws IOException;
    
    protected SymmetricKey dhPreMasterSecret()
    {
	// Returns null until gx and dh are both set; otherwise it reuses k from an earlier computation
	// rather than computing it again.
	if (gx == null || dh == null)
	    return null;
        return new SymmetricKey(new Biguint(k).toByteArray());
    }
    
    /**
     * Returns the shared secret value for DH
     */
    protected SymmetricKey dhPreMasterSecret(DiffieHellman dh)
    {
	if (gx == null)
	    return null;
        // Caches the result in k, which the no-argument overload later returns once dh is also
        // set.
        k = dh.getKey(gx.getValue());
        return new SymmetricKey(new Biguint(k).toByteArray());
    }
    
    protected void erase()
    {
	if(publicKey != null)
	    publicKey = null;
	// gx becomes a zero value rather than null, so after erase, length and output follow the gx
	// branch instead of reading encryptedPMS.
	gx = new Biguint(0);
	if(dh != null)
	    dh = null;
	erasePMS();   // implemented by all subclasses
	if(privateKey != null)
	    privateKey = null;
    }
    
    protected abstract void erasePMS();
    
    /**
     * Generate a new ClientKeyExchange for the specified version.
     * @exception AlertException if called for v3 and the
     * class set with <tt>setClass</tt> can not be instantiated
     * for some reason.
     */
    public static ClientKeyExchange getClientKeyExchange(ProtocolVersion ver)
    throws IOException
    {
	// Only an exact TLS1 match yields ClientKeyExchangeV31; every other version, such as SSL3,
	// gets ClientKeyExchangeV3 or the class registered with setClass.
	if (ver.equals(ProtocolVersion.TLS1))
	    return new ClientKeyExchangeV31();
	else if (clientKeyExchangeClassV3 == null)
	    return new ClientKeyExchangeV3();
	else
	    try
	{
		return (ClientKeyExchange) clientKeyExchangeClassV3.newInstance();
	}
	catch (IllegalAccessException x)
	{
	    // Each failure builds a fatal INTERNAL_ERROR alert for TLS1 and adds a fatal
	    // HANDSHAKE_FAILURE alert for SSL3, so the thrown exception carries an alert for either
	    // protocol.
	    AlertException a = new AlertException("Unable to instantiate "
                    + clientKeyExchangeClassV3.getName()
                    + ":" + x.toString(), AlertException.TLS1,
		    new Alert(Alert.Level.FATAL,
		    Alert.Error.INTERNAL_ERROR),
		    AlertException.EXC_RUN);
	    a.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, 
		    Alert.Error.HANDSHAKE_FAILURE));
	    throw a;
	}
	catch (InstantiationException x)
	{
	    AlertException a = new AlertException("Unable to instantiate "
                    + clientKeyExchangeClassV3.getName()
                    + ":" + x.toString(), AlertException.TLS1,
		    new Alert(Alert.Level.FATAL,
		    Alert.Error.INTERNAL_ERROR),
		    AlertException.EXC_RUN);
	    a.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, 
		    Alert.Error.HANDSHAKE_FAILURE));
	    throw a;
	}
	catch (ClassCastException x)
	{
	    AlertException a = new AlertException("Class does not implement "
                    + "CkiClientKeyExchangeV3.", AlertException.TLS1,
		    new Alert(Alert.Level.FATAL,
		    Alert.Error.INTERNAL_ERROR),
		    AlertException.EXC_RUN);
	    a.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, 
		    Alert.Error.HANDSHAKE_FAILURE));
	    throw a;	    
	}
    }
    
    protected Biguint getGx()
    {
	return gx;
    }
    
    public int getHandshakeType()
    {
	return handshakeType;
    }
    
    /**
     * Receiving path with a private key: every field is assigned before input(in) so that the
     * subclass parsing can read them.
     */
    protected void initialize(CipherSpec pendingCS,
			      ProtocolVersion latestClientVersion,
			      PrivateKey privateKey,
			      int encryptedPMSLengthInput,
			      RandomBitsSource rng,
			      SSLCrypto sslCrypto,
                  boolean allowBadPMS,
			      InputStream in) throws IOException
    {
	this.allowBadPMS = allowBadPMS;
	this.pendingCS = pendingCS;
	this.latestClientVersion = latestClientVersion;
	this.privateKey = privateKey;
	this.encryptedPMSLengthInput = encryptedPMSLengthInput;
	this.rng = rng;
	this.sslCrypto = sslCrypto;
	input(in);
    }
    
     /**
      * Receiving path without a private key; privateKey and encryptedPMSLengthInput keep their
      * earlier values.
      */
     protected void initialize(CipherSpec pendingCS,
			      ProtocolVersion latestClientVersion,
			      RandomBitsSource rng,
			      SSLCrypto sslCrypto,
                  boolean allowBadPMS,
			      InputStream in) throws IOException
    {
	this.allowBadPMS = allowBadPMS;
	this.pendingCS = pendingCS;
	this.latestClientVersion = latestClientVersion;
	this.rng = rng;
	this.sslCrypto = sslCrypto;
	input(in);
    }


    /**
     * Sending path for RSA: publicKey and latestClientVersion are stored before computeRSA runs,
     * while rng is only passed on and not kept in the field.
     */
    protected void initialize(PublicKey publicKey, 
			      ProtocolVersion latestClientVersion,
			      RandomBitsSource rng,
			      SSLCrypto sslCrypto)
    throws IOException
    {
	this.publicKey = publicKey;
	this.latestClientVersion = latestClientVersion;
	this.sslCrypto = sslCrypto;
	computeRSA(rng);
    }
    
    /**
     * Sending path for Diffie-Hellman; p, g and ys go straight to computeDH and are not stored
     * here.
     */
    protected void initialize(BigInteger p, BigInteger g, BigInteger ys,
			      RandomBitsSource rng,
			      SSLCrypto sslCrypto)
    throws IOException
    {
	this.sslCrypto = sslCrypto;
	computeDH(p, g, ys, rng);
    }
    
    public int length()
    {
	return gx != null ? gx.length() : encryptedPMS.length;
    }
    
    public void output(OutputStream out) throws IOException
    {
	if (gx != null)
	    gx.output(out);
	else
	    out.write(encryptedPMS);
    }
    
    protected SymmetricKey rsaPreMasterSecret()
    {
	return pms;
    }
    
    protected static void setClass(Class c)
    {
	clientKeyExchangeClassV3 = c;
    }
    
}
