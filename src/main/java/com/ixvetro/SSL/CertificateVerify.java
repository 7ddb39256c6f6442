/*
 * Builds and checks the handshake message in which the client signs hashes of the handshake so
 * far. The sending initialize stores the private key, computes the MD5 and SHA hashes, and then
 * signs them into sigBytes. The receiving initialize computes the same hashes, then reads the
 * peer's signature and verifies it with the public key. getCertificateVerify picks the TLS 1.0
 * subclass or the SSL 3.0 form. Failures are raised as an AlertException carrying an alert for
 * TLS1, plus a HANDSHAKE_FAILURE alert for SSL3 in every case except the TLS 1.0 subclass's digest
 * step.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
   Client authentication step that sends a signature over the handshake
   hashes, showing the client has the private key of its public key.

   @see CertificateRequest
   @see Certificate
*/
public class CertificateVerify extends HandshakeBody {
    
    private static final int handshakeType = HandshakeBody.CERTIFICATE_VERIFY;

    protected SSLCrypto sslCrypto;
    protected PrivateKey privateKey;
    protected PublicKey publicKey;
    protected RandomBitsSource rbs;
    private SessionState sessionState;
    /**
     * The signature produced by computeSigBytes or read by input; length and output write it
     * behind a 2-byte length.
     */
    protected byte[] sigBytes;
    protected byte[] md5Hash;
    protected byte[] shaHash;
    /**
     * Holds MD5 followed by SHA for RSA. It is allocated only when null and refilled in place on
     * later calls.
     */
    protected byte[] rsaHash; 
    /**
     * An optional class registered through setClass and instantiated for versions other than TLS1;
     * while it is null, a plain CertificateVerify is used.
     */
    private static Class certificateVerifyClassV3;

    /**
     * Must run before computeSigBytes or signature verification, since both read md5Hash and
     * shaHash.
     */
    public void computeDigest(byte[] handshakeMessages, SymmetricKey masterSecret)
    throws SSLException
    {
        try
        {
            // SSL 3.0 form: both hashes are keyed MACs with masterSecret over the given bytes. The
            // results are kept for signing or verifying.
            md5Hash = ((MACHashV3)MACHash.getInstance(1, ProtocolVersion.SSL3, sslCrypto)).generateMAC(masterSecret, handshakeMessages);
            shaHash = ((MACHashV3)MACHash.getInstance(2, ProtocolVersion.SSL3, sslCrypto)).generateMAC(masterSecret, handshakeMessages);
        }
        catch (Exception exc)
        {
            // The failure is tagged INTERNAL_ERROR for TLS1 and HANDSHAKE_FAILURE for SSL3, so the
            // caller can send whichever alert fits the negotiated version.
            AlertException ae = new AlertException(exc.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
            ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
    }
    
    /**
     * Needs privateKey, rbs, sslCrypto and both hashes to be set first, which the sending
     * initialize does in that order.
     */
    protected void computeSigBytes() throws SSLException
    {
        try
        {
	    Signature sig = sslCrypto.getSignatureInstance(privateKey);
            sig.setRandomBitsSource(rbs);

            // For RSA, the signed hash is MD5 followed by SHA; with 16- and 20-byte digests that
            // makes 36 bytes, with SHA starting at offset 16.
            if (sig.getDigestEncryptionAlgID().getOID().equals(AlgID.rsaEncryption.getOID()))
            {
		if (this.rsaHash == null)
		    rsaHash = new byte[md5Hash.length + shaHash.length];
		
		System.arraycopy(md5Hash, 0, rsaHash, 0, md5Hash.length);
		System.arraycopy(shaHash,0,rsaHash,md5Hash.length,shaHash.length);
					
		sig.setHash(rsaHash);
	    }
	    else if (sig.getDigestEncryptionAlgID().getOID().equals(AlgID.dsaWithSHA1.getOID())||
		     sig.getDigestEncryptionAlgID().getOID().equals(AlgID.dsaWithSHA.getOID())||
		     sig.getDigestEncryptionAlgID().getOID().equals(AlgID.dsaWithSHA1Old.getOID()))
            {
		// The DSA variants sign only the SHA hash, and md5Hash is cleared to null afterward.
		sig.setHash(shaHash);
                md5Hash = null;
	    }
	    else{
		// Any other key algorithm is rejected here, and the catch below turns the rejection into
		// an AlertException.
		throw new AuthenticationException("Unknown signature algorithm " + privateKey.getAlgorithm());
	    }
	    
	    sigBytes = sig.sign();
        }
        catch (Exception exc)
        {
            AlertException ae = new AlertException(exc.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
            ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
    }
    
    /**
     * Drops the key and session references only; sigBytes and both hashes are kept, so length and
     * output still work afterward.
     */
    public void erase(){
        publicKey = null;
        privateKey = null;
        sessionState = null;
    }
    
    /**
     * This method checks what protocol version we are using and then
     * instantiates either the registered SSL3 class (or a plain
     * CertificateVerify) or a CertificateVerifyV31 instance.
     * @param protocolVersion the protocol version in use.
     * @throws IOException if the registered class cannot be instantiated
     * @return instance of CertificateVerify or a subclass
     */
    public static CertificateVerify getCertificateVerify(ProtocolVersion protocolVersion)
	    throws IOException
    {
        // Only TLS1 gets the plain-digest subclass; every other version uses the SSL 3.0 MAC form
        // or the registered class.
        if (protocolVersion.equals(ProtocolVersion.TLS1) ){
            return new CertificateVerifyV31();
        }
	else if (certificateVerifyClassV3 == null)
	    return new CertificateVerify();
	else {
	    try {
		// newInstance needs an accessible no-argument constructor. Access, instantiation and cast
		// failures each become an AlertException of type EXC_RUN.
		return (CertificateVerify)(certificateVerifyClassV3.newInstance());
	    }
	    catch(IllegalAccessException iaExc){
		AlertException aExc = new AlertException("Unable to instantiate " + certificateVerifyClassV3.getName() + ":" + iaExc.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
		aExc.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		throw aExc;
	    }
	    catch(InstantiationException iExc){
		AlertException aExc = new AlertException("Unable to instantiate " + certificateVerifyClassV3.getName() + ":" + iExc.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
		aExc.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		throw aExc;
	    }
	    catch(ClassCastException ccExc){
		AlertException aExc = new AlertException("Class does not implement certificatVerifyV3.", AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), AlertException.EXC_RUN);
		aExc.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		throw aExc;
	    }
	}
    }

    public int getHandshakeType() {
        return handshakeType;
    }

    /**
       Prepares the message for sending: computes the digests and signs
       them with the private key.
    */
    public void initialize(byte[] handshakeMessages, SymmetricKey masterSecret, PrivateKey privateKey, RandomBitsSource rbs, SSLCrypto sslCrypto, SessionState sessionState)  
	throws SSLException
    {
	this.privateKey = privateKey;
	this.sslCrypto = sslCrypto;
	this.rbs = rbs;
	this.sessionState = sessionState;
	
	computeDigest(handshakeMessages, masterSecret);
	computeSigBytes();
    }

    /**
     * publicKey, sslCrypto and sessionState must be set before input, which uses them to verify
     * the signature and write debug output.
     */
    public void initialize(byte[] handshakeMessages, SymmetricKey masterSecret, PublicKey publicKey, SSLCrypto sslCrypto, InputStream stream, SessionState sessionState)
	throws IOException
    {
	this.publicKey = publicKey;
	this.sslCrypto = sslCrypto;
	this.sessionState = sessionState;

	computeDigest(handshakeMessages, masterSecret);
	this.input(stream);
    }
    
    public void input(InputStream stream)
	throws IOException
    {
	int l;
	
	// The signature arrives as a 2-byte length followed by that many bytes.
	l = Utils.inputShort(stream);
	sigBytes = new byte[l];
	Utils.inputByteArray(sigBytes, stream);
	
	if (sessionState.getDebug())
	    sessionState.debugln("CertificateVerify received: " + this.toString());
	
	try
	{	  
	    Signature sig;
            sig = sslCrypto.getSignatureInstance(publicKey);
            sig.setSigBytes(sigBytes);

            // This makes the same hash choice as computeSigBytes, so the signer and the verifier
            // check identical bytes in the same order.
            if (sig.getDigestEncryptionAlgID().getOID().equals(AlgID.rsaEncryption.getOID()))
            {
		if (this.rsaHash == null)
                    rsaHash = new byte[md5Hash.length + shaHash.length];
                
		System.arraycopy(md5Hash, 0, rsaHash, 0, md5Hash.length);
                System.arraycopy(shaHash, 0, rsaHash, md5Hash.length, shaHash.length);
                
		sig.setHash(rsaHash);                
            }
	    else if (sig.getDigestEncryptionAlgID().getOID().equals(AlgID.dsaWithSHA1.getOID())||
		     sig.getDigestEncryptionAlgID().getOID().equals(AlgID.dsaWithSHA.getOID())||
		     sig.getDigestEncryptionAlgID().getOID().equals(AlgID.dsaWithSHA1Old.getOID())){
		sig.setHash(shaHash);
                md5Hash = null;
            }
            else
                throw new AuthenticationException("Unknown signature algorithm " + publicKey.getAlgorithm());
	    
            // A signature that fails the check is raised as a CipherException, which the catch
            // below maps to DECRYPT_ERROR for TLS1.
            if (!sig.verify())
	    {
		throw new CipherException("Invalid signature");
	    }
	    
	    if (sessionState.getDebug())
		sessionState.debugln("Valid client signature");
	}
	catch (CipherException cExc)
	{
            // Only CipherException and AuthenticationException are caught here; both become
            // DECRYPT_ERROR for TLS1 and HANDSHAKE_FAILURE for SSL3.
            AlertException aExc = new AlertException(cExc.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
            aExc.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	    throw aExc;
	}
	catch (AuthenticationException authExc)         
	{
	    AlertException aExc = new AlertException(authExc.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
            aExc.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw aExc;
	}
    }
    
    public int length() {
	// Counts the 2-byte length prefix plus the signature bytes, so sigBytes must already be set by
	// signing or reading.
	return 2 + sigBytes.length;
    }
    
    public void output(OutputStream stream)
	throws IOException
    {
	Utils.outputShort((short)sigBytes.length, stream);
	stream.write(sigBytes);
    }
    
    /**
     * Registers the class that getCertificateVerify instantiates for versions other than TLS1; it
     * must extend CertificateVerify and have a no-argument constructor.
     */
    protected static void setClass(Class c) {
	CertificateVerify.certificateVerifyClassV3 = c;
    }
    
    public String toString() {
	return "MD5 = " + Utils.toHexString(md5Hash) + ", SHA = " +
	    Utils.toHexString(shaHash);
    }
}
