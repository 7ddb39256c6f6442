package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.CBCAlgorithmIdentifier;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.NullCipher;
import com.ixvetro.crypto.RC2AlgorithmIdentifier;
import com.ixvetro.utils.Utils;

import java.io.IOException;

public class SSLCipher {

    protected ProtocolVersion version;
    protected MACHash MACalgorithm;
    protected Cipher cipher;
    protected AlgorithmIdentifier algID;
    protected int IVSize;
    protected boolean isExportable;
    protected int maxExportableKeySize;
    protected byte [] content;
    protected byte [] mac;
    protected boolean macVerification;
    protected SSLCrypto sslCrypto;

    private static Class sslCipherClass;

    protected void initialize(AlgorithmIdentifier algID, boolean _isExportable,
	    int maxExportableKeySizeBits, int IVSize, int hashAlgID, ProtocolVersion version, SSLCrypto sslCrypto) throws AlgorithmIdentifierException {
	this.algID = algID;
        if(algID==null)
            cipher = new NullCipher();
	this.isExportable = _isExportable;
	this.maxExportableKeySize = maxExportableKeySizeBits;
	this.IVSize = IVSize;
	MACalgorithm = MACHash.getInstance(hashAlgID,version,sslCrypto);
	this.version = version;
        this.sslCrypto=sslCrypto;
    }

    /** Creates a concrete algorithm identifier with the specified IV
     */
    private void createAlgID(byte [] IV) {
	if(IVSize>0 && algID.getOID().equals(AlgID.RC2_CBC.getOID()))
	    algID = new RC2AlgorithmIdentifier(IV,0);
	else if(IVSize>0)
	    algID = new CBCAlgorithmIdentifier(algID.getOID(),IV);
    }

    /** Decrypts the data and compute content and mac arrays
     *  @return content
     */
    private byte [] decrypt(byte [] encryptedData,int MACSize)
	    throws CipherException,IOException	{
	
	byte [] fullRecord = cipher.decrypt(encryptedData);
	int endContent;
	if(cipher.getBlockSize()>1) {//block enc, do padding removal
	    int len = fullRecord.length;
	    if (len < MACSize+1)
		throw decryptionFailure("Record too short");
	    int padSize = (int)fullRecord[len-1]&0xff;
	    endContent = len-MACSize-padSize-1;
	    if (endContent < 0)
		throw decryptionFailure("Incorrect padding length");
	    // check padding for TLS
	    if (version.equals(ProtocolVersion.TLS1)) {
		for (int i=endContent+MACSize;i< (endContent+MACSize+padSize);i++){
		    if (fullRecord[i]!=(byte)padSize) 
			throw new AlertException("Incorrect padding values",AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.DECRYPTION_FAILED));
		}
	    }
	}
	else { //no padding
	    endContent = fullRecord.length - MACSize;
	    if (endContent < 0)
		throw decryptionFailure("Record too short");
	}

        content = new byte[endContent];
        System.arraycopy(fullRecord,0,content,0,endContent);
        if (MACSize!=0) {
            mac = new byte[MACSize];
            System.arraycopy(fullRecord,endContent,mac,0,MACSize);
        }
        else mac=null;
	// no more exception expected here
	return content;
    }

    private static AlertException decryptionFailure(String msg) {
	AlertException ae = new AlertException(msg,AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.DECRYPTION_FAILED));
	ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
	return ae;
    }

    /**<li>digests the data and compute auth.</li>
     *<li>decrypt</li>
     *<li>notify success or fail </li>
     */
    public byte[] digestAndDecrypt(byte [] encryptedData,long seqnum,int contentType) 
	throws CipherException,IOException {
	content = decrypt(encryptedData,getMAClength());
	macVerification=MACalgorithm.verifyInputMAC(mac,seqnum,contentType,(content!=null? content.length:0),content);

	// no exception here
        return content;
    }

    /**
     *<li>digests the data and compute auth</li>
     *<li>encrypt + pad</li>
     */
    public byte[] digestAndEncrypt(byte [] cleartext,long seqnum,int type, int length)
	    throws CipherException {
	mac=MACalgorithm.generateMAC(seqnum,type,length,cleartext);

        return encrypt(cleartext);
    }

    /** Encrypts content and MAC, padding only for block ciphers
     */
    private byte[] encrypt(byte[] clearText)
    throws CipherException	{
	int clearLen = clearText!=null? clearText.length:0;
        int MACLen = mac!=null? mac.length:0;
	content = clearText;
        mac = mac;

	int blocksize = cipher.getBlockSize();
	byte [] paddedRecord;
	if(blocksize>1) {
	    // pad
	    int len = clearLen + MACLen +1; // data + MAC + 1 byte padding length
	    int toPad = blocksize - (len % blocksize);
	    if(toPad==blocksize)
		toPad=0;
	    paddedRecord = new byte[len+toPad];
	    if(clearText!=null)
		System.arraycopy(clearText,0,paddedRecord,0,clearLen);
	    if(mac!=null)
		System.arraycopy(mac,0,paddedRecord,clearLen,MACLen);
	    if (version.equals(ProtocolVersion.TLS1)) {
		for(int i=clearLen+MACLen;i<(clearLen+MACLen+toPad);i++)
		    paddedRecord[i]=(byte)toPad;
	    } else {
		for(int i=clearLen+MACLen;i<(clearLen+MACLen+toPad);i++)
		    paddedRecord[i]=(byte)0;
	    }
		    
	    // padding length byte
	    paddedRecord[clearLen+MACLen+toPad]=(byte)toPad;
	}
	else {// no padding
	    paddedRecord = new byte[clearLen + MACLen];
	    if(clearText!=null)
		System.arraycopy(clearText,0,paddedRecord,0,clearLen);
	    if(mac!=null)
		System.arraycopy(mac,0,paddedRecord,clearLen,MACLen);
	}
	byte[] encryptedData = cipher.encrypt(paddedRecord);
	// no more exception expected here
	return encryptedData;
    }

    public void erase() {
	if(cipher!=null)
	    cipher.erase();
	if(MACalgorithm!=null)
	    MACalgorithm.erase();
	cipher=null;
	Utils.setArray(content,(byte)0);
	Utils.setArray(mac,(byte)0);
    }

    /**
     * Returns the AlgorithmIdentifier
     * @return	The AlgorithmIdentifier
     *
     */
    public AlgorithmIdentifier getAlgID()
    {
	return algID;
    }
    /**
     * Returns the size of the initialization
     * vector
     *
     * @see #getAlgID
     *
     * @return	The size of the initialization vector
     */
    public final int getIVSize()
    {
	return IVSize;
    }

    /** first creates the proper SSLCipher
     * then sets the algID and creates the cipher if not NULL encryption
     */
    public static SSLCipher getInstance(AlgorithmIdentifier algID,
	    boolean isExportable,int maxExportableKeySize, int IVSize,
	    int macHash, ProtocolVersion version, SSLCrypto sslCrypto) throws AlgorithmIdentifierException {
	SSLCipher sslCipher;
	// TLS requires normative cipher which we implement here
	if (version.equals(ProtocolVersion.TLS1))
	    sslCipher = new SSLCipher();
	//SSL ciphers must be implement per underlying provider
	else if(sslCipherClass==null || macHash==0
		|| algID==null) {
	    sslCipher = new SSLCipher();
	} else {
	    try {
		sslCipher = (SSLCipher)sslCipherClass.newInstance();
	    } catch(java.lang.IllegalAccessException e)	{			
		throw new AlgorithmIdentifierException(e.toString());			
	    } catch(java.lang.InstantiationException e)	{			
		throw new AlgorithmIdentifierException(e.toString());			
	    } catch(java.lang.ClassCastException e)	{			
		throw new AlgorithmIdentifierException(e.toString());			
	    }
	}
	sslCipher.initialize(algID,isExportable,maxExportableKeySize,IVSize,macHash,version,sslCrypto);

	// no exception here
	return sslCipher;
    }

    /**
     * Returns a value indicating if the key is
     * exportable
     * @return	true if the key is exportable
     *
     * @see #getMaxExportableKeySize
     *
     */
    public final boolean getIsExportable()
    {
	return isExportable;
    }
    /**
     * Returns a pointer to the
     * MAC
     *
     * @see #getMAClength
     *
     */
    public final byte[] getMACValue()
    {
	return mac;
    }

    /**
     * Returns the size of the hash produced
     * by the MAC algorithm
     * @return	The length of the hash
     *
     * @see #getMACValue
     *
     */
    public int getMAClength()
    {
	return MACalgorithm.getHashSize();
    }

    /**
     * Returns the size of the maximum exportable
     * <b>KEY</b>
     *
     * @return	The size of the Key
     *
     * @see #getIsExportable
     *
     */
    public final int getMaxExportableKeySize()
    {
	return maxExportableKeySize;
    }

    /** initializeCipher and MAC */
    public void setReadKeyMaterials(ConnectionState connState)
	throws IOException {

	try {
            createAlgID(connState.getReadIV());
	    if(cipher==null) {
		// create the cipher
		cipher = sslCrypto.getCipherInstance(algID,connState.getReadKey());
	    }
	    else {
		// reinitialize the existing cipher
		cipher.initialize(algID,connState.getReadKey());
	    }
	     
	    MACalgorithm.setReadKey(connState.getReadMACSecret());
	} catch (AlgorithmIdentifierException e) {
            AlertException ae = new AlertException(e.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR));
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
	} catch (InvalidKeyException e) {
            AlertException ae = new AlertException(e.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR));
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
	} catch (CipherException e) {
            AlertException ae = new AlertException(e.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR));
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
	}
    }

    /** initializeCipher and MAC */
    public void setWriteKeyMaterials(ConnectionState connState) 
	throws IOException {

	try {
            createAlgID(connState.getWriteIV());
	    if(cipher==null) {
		// create the cipher
		cipher = sslCrypto.getCipherInstance(algID,connState.getWriteKey());
	    }
	    else {
		// reinitialize the existing cipher
		cipher.initialize(algID,connState.getWriteKey());
	    }
	    
	    MACalgorithm.setWriteKey(connState.getWriteMACSecret());
	} catch (AlgorithmIdentifierException e) {
            AlertException ae = new AlertException(e.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR));
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
	} catch (InvalidKeyException e) {
            AlertException ae = new AlertException(e.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR));
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
	} catch (CipherException e) {
            AlertException ae = new AlertException(e.toString(),AlertException.TLS1,new Alert(Alert.Level.FATAL,Alert.Error.INTERNAL_ERROR));
	    ae.addAlert(AlertException.SSL3,new Alert(Alert.Level.FATAL,Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
	}
    }

    protected static void setClass(Class providerClass) {
	sslCipherClass = providerClass;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer(String.valueOf(cipher));
	sb.append(" IVSize: ");
	sb.append(IVSize);
	sb.append(" isExportable: ");
	sb.append(isExportable);
	sb.append(" MAC: ");
	sb.append(MACalgorithm.toString());
	return sb.toString();
    }

    public boolean verifyMAC() {
	return macVerification;
    }

}
