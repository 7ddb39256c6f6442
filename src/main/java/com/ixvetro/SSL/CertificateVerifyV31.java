package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;

/**
   Certificate Verify message for SSL v3.1/TLS1.0
   @see Certificate
   @see CertificateRequest
*/
class CertificateVerifyV31 
    extends CertificateVerify
{
    
    public CertificateVerifyV31() {
        super();
    }
    
    /**
     * TLS 1.0 form: plain MD5 and SHA-1 digests of the given bytes; masterSecret is not used.
     */
    public void computeDigest(byte[] handshakeMessages, SymmetricKey masterSecret)
    throws SSLException
    {
        try
        {
            MessageDigest md = super.sslCrypto.getMessageDigestInstance(AlgID.md5);
            md.init();
            md.update(handshakeMessages);
            md.computeCurrent();
            super.md5Hash = md.digestBits;
            
            md = super.sslCrypto.getMessageDigestInstance(AlgID.sha_1);
            md.init();
            md.update(handshakeMessages);
            md.computeCurrent();
            super.shaHash = md.digestBits;
        }
        catch (Exception exc)
        {
            // Only a TLS1 alert is attached, since getCertificateVerify creates this class only
            // for TLS1.
            throw new AlertException(exc.toString(), AlertException.TLS1, new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
        }
    }
}
