package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * This class represents the session ID used to uniquely identify
 * a session between the client and server
 *
 */
public class SessionID implements Streamable {
  
  private static final int MAX_LENGTH = 32;
  private static final int LENGTH_SIZE = 1;
  private byte[] id;
  
  public SessionID() {
    id = new byte[0];
  }
  
  public SessionID(RandomBitsSource rng) {
  	id = new byte[MAX_LENGTH];
  	byte[] bytes = Utils.wordToBytes((int) (System.currentTimeMillis()/1000L));
  	System.arraycopy(bytes, 0, id, 0, 4);
  	bytes = new byte[MAX_LENGTH - 4];
  	rng.randomBytes(bytes);
  	System.arraycopy(bytes, 0, id, 4, bytes.length);
  }
  
  public SessionID(InputStream is) throws IOException {
     input(is);
  }
  
  public SessionID(byte[] bs) {
		if (bs.length > MAX_LENGTH)
    	throw new IllegalStateException("SessionID too long: "+bs.length);
    id = bs;
  }
  
  /**
   * Compare the session ID bytes with those of another SessionID
   */  
  public boolean equals(Object obj) {
  	if (! (obj instanceof SessionID)) return false;
  	byte[] otherID = ((SessionID) obj).getID();
  	return Utils.areEqual(id, otherID);
  }
  
  /**
   * Hash of the session ID bytes, so that equal IDs hash alike
   */
  public int hashCode() {
  	return java.util.Arrays.hashCode(id);
  }
  
  /**
   * Sets the bytes in this object to 0
   */  
  public void erase() {
  	Utils.setArray(id, (byte) 0);
  }
  
  /**
* Get the session ID
*/
public byte[] getID() {
return id.clone();
}

/*
   *  Fill the object with bits from an input stream
   */
	public void input(InputStream is) throws IOException {
    int length=Utils.inputByte(is) & 0xFF;
    if (length > MAX_LENGTH)
			throw new SSLException("Session ID too long: "+length);
    id = new byte[length];
    Utils.inputByteArray(id, is);
  }
  
  /**
   *  Check to see if SessionID is empty
   */
  public boolean isEmpty() {    	
    return id.length == 0;
  }
  
  /**
   *  Get the length of the SessionID
   */
  public int length() {
    return (id.length + LENGTH_SIZE);
  }
  
  /**
   * Write the SessionID to an output stream
   */
  public void output(OutputStream os) throws IOException {
    os.write(id.length);
    os.write(id);
  }
  
  /**
   *  Get a String representation of the object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Length = ").append(id.length).append(" ");
    sb.append(Utils.toHexString(id));
    return sb.toString();
  }
  
}
