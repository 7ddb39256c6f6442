package com.ixvetro.SSL;

import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.X509;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is the version 2 implementation of the Server Hello handshake message
 *
 */
public class ServerHelloV2 extends ServerHello {

	private int certificateType;
	private boolean sessionIDHit;
	private byte[] certificateData=new byte[0];
	private Certificate certificate;
	private int[] cipherKinds=new int[0];
	private byte[] connectionIDData=new byte[0];
  
  public ServerHelloV2() {
  	super();
  }	

  /**
   * Zero and reset the contents of this message
   */
  public void erase() {
  	Utils.setArray(certificateData, (byte) 0);
  	Utils.setArray(cipherKinds, 0);
  	Utils.setArray(connectionIDData, (byte) 0);
  	certificateData = new byte[0];
  	cipherKinds = new int[0];
  	connectionIDData = new byte[0];
  	certificate = null;
  	certificateType = 0;
  }
  
  public Certificate getCertificate() throws IOException {
  	if (certificate == null) {
  		if (certificateData != null && certificateType == 1) {
	  		certificate = new X509(certificateData);
  			return certificate;
  		} else if (certificateData == null) {
  			throw new IOException("No certificate data is available to be parsed into a certificate");
  		} else {
  			throw new IOException("Certificate types other that X509 are not currently supported: certificate type is: "+certificateType);
  		}
  	} else {
  		return certificate;
  	}
  }
  
  public byte[] getCertificateData() {
  	return certificateData;
  }
  
  /**
   * Get the type of certificate being used
   */
  public int getCertificateType() {
  	return certificateType;
  }
  
  public int[] getCipherKinds() {
  	return cipherKinds;
  }
  
  /**
   * Get the connection ID data
   */
  public byte[] getConnectionIDData() {
  	return connectionIDData;
  }
  
  /**
   *  Get the type of this message
   *  @return Always returns 4
   */
  public final byte getType() {
  	return 4;
  }
  
  /**
   *  Get the protocol version sent by the server
   */
  public ProtocolVersion getVersion() {
  	return super.version;
  }
  
  /*
   *  Input the object from an input stream
   *  @param is Input stream
   */
  public void input(InputStream is) throws IOException {	
  	byte type=(byte) is.read();
  	if (type != getType()) throw new IOException("Attempted to fill a ServerHelloMessageV2 object with a different type message: "+type);
  	int hit=is.read();
  	if (hit == 0) sessionIDHit = false;
  	else sessionIDHit = true;
  	certificateType = is.read();
  	if (super.version == null) super.version = new ProtocolVersion(is);
  	else super.version.input(is);
  	int certDataLength=Utils.inputShort(is);
  	int cipherKindsLength=Utils.inputShort(is);
  	int connectionIDLength=Utils.inputShort(is);
  	certificate = null;
  	certificateData = new byte[certDataLength];
  	cipherKinds = new int[cipherKindsLength / 3];
  	connectionIDData = new byte[connectionIDLength];
  	/* gobble it all up */
  	Utils.inputByteArray(certificateData, is);
  	for (int i=0; i<cipherKinds.length; i++) {
  		cipherKinds[i] = Utils.input24bit(is);
  	}
  	Utils.inputByteArray(connectionIDData, is);
  	return;
  }
  
  /**
   * Returns whether the session ID that the client sent was matched
   */
  public boolean isSessionIDHit() {
  	return sessionIDHit;
  }
  
  public int length() {
  	return 11 + certificateData.length + cipherKinds.length * 3 + connectionIDData.length;  	
  }
 
  /*
   *  Output the object to an output stream
   *  @param os Output stream
   */
  public void output(OutputStream os) throws IOException {
  	os.write(getType());
  	if (sessionIDHit) os.write(1);
  	else os.write(0);
  	os.write(certificateType);
  	super.version.output(os);
  	Utils.outputShort(certificateData.length, os);
  	Utils.outputShort(cipherKinds.length * 3, os);
  	Utils.outputShort(connectionIDData.length, os);
  	os.write(certificateData);
  	for (int i=0; i<cipherKinds.length; i++) {
  		Utils.output24bit(cipherKinds[i], os);
  	}
  	os.write(connectionIDData);
  	return;
  }
  
  /**
   * Set the certificate byte data
   */
  public void setCertificateData(byte[] data) {
  	if (data == null) certificateData = new byte[0];
  	else certificateData = data;
  	this.certificate = null;
  }
  
  /**
   * Set the type of certificate being used
   */
  public void setCertificateType(int type) {
  	certificateType = type;
  }
  
  public void setCipherKinds(int[] kinds) {
  	if (kinds == null) cipherKinds = new int[0];
  	else cipherKinds = kinds;
  }
  
  /**
   * Set the connection ID data
   */
  public void setConnectionIDData(byte[] data) {
  	if (data == null) connectionIDData = new byte[0];
  	else connectionIDData = data;
  }
  
  /**
   * Set whether the session ID has been matched
   */
  public void setSessionIDHit(boolean hit) {
  	sessionIDHit = hit;
  }
  
  public String toString() {
  	StringBuffer sb=new StringBuffer();
  	sb.append("(ServerHelloV2){");
  	sb.append("SessionIDHit=").append(sessionIDHit).append(", ");
  	sb.append("CertificateType=").append(certificateType).append(", ");
  	sb.append("ServerVersion=").append(super.version).append(", ");
  	if (certificate == null) sb.append("CertificateData=").append(Utils.toHexString(certificateData)).append(", ");
  	else sb.append("CertificateData={").append(certificate).append("}, ");
  	sb.append("CipherKinds={");
  	for (int i=0; i<cipherKinds.length; i++) {
  		sb.append(cipherKinds[i]);
  		if (i+1 != cipherKinds.length) sb.append(", "); 
  	}
  	sb.append("}, ");
  	sb.append("ConnectionIDData=").append(Utils.toHexString(connectionIDData)).append("}");
  	return sb.toString();
  }

}
