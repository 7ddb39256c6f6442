package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents the ClientHello message sent by an SSLv2 client.
 */
public class ClientHelloV2 extends Message implements ClientHello
{
    
    private ProtocolVersion protocolVersion;
    private int[] cipherKinds;
    private SessionID sessionID;
    private byte[] challengeData;
    
    /**
     * Constructs an empty ClientHelloV2 object.
     */
    public ClientHelloV2()
    {
	cipherKinds = new int[0];
	challengeData = new byte[0];
    }
    
    /**
     * Constructs a ClientHelloV2 described by the data read from the
     * given InputStream.
     * @exception IOException if the Stream contains an invalid
     * or garbled ClientHelloV2
     */
    public ClientHelloV2(InputStream in) throws IOException
    {
	input(in);
    }
    
    /**
     * Erases the data in this message.
     */
    public void erase()
    {
	Utils.setArray(cipherKinds, 0);
	Utils.setArray(challengeData, (byte) 0);
	cipherKinds = new int[0];
	challengeData = new byte[0];
	sessionID.erase();
    }
    
    /**
     * Returns the challenge data of this ClientHelloV2
     */
    public byte[] getChallengeData()
    {
	return challengeData;
    }
    
    /**
     * Returns the cipher kinds offered by the client.  
     * @see com.ixvetro.SSL.ClientHello#getCipherSuites
     */
    public int[] getCipherKinds()
    {
	return cipherKinds;
    }
    
    /**
     * Returns the cipher suites offered by the client.
     * Ignores all cipher kinds that do not correspond to cipher suites.
     */
    public short[] getCipherSuites()
    {
	// Cipher kinds are 24-bit; only those with a zero top byte map onto 16-bit suites. Example:
	// 0x00000A gives suite 0x000A, while 0x010080 is dropped. The first pass counts them so the
	// array is sized exactly.
	int len = 0;
	for (int i = 0; i < cipherKinds.length; i++)
	    if ((cipherKinds[i] & 0xFF0000) == 0)
		len++;
	short[] cs = new short[len];
	int where = 0;
	for (int i = 0; i < cipherKinds.length; i++)
	    if ((cipherKinds[i] & 0xFF0000) == 0)
		cs[where++] = (short) cipherKinds[i];
	return cs;
    }
    
    /**
     * SSLv2 does not support compression.
     * @return Compression.NULL;
     */
    public Compression[] getCompressionMethods()
    {
	return new Compression[] { Compression.NULL };
    }
    
    /**
     * Returns a 32 byte random value calculated from the challenge
     * data.
     * @see com.ixvetro.SSL.ClientHello#getRandom
     */
    public Random getRandom()
    {
	// Uses the last 32 bytes of the challenge, right-aligned with zero padding on the left.
	// Example: a 16-byte challenge fills randomBytes[16..31] and leaves randomBytes[0..15] zero, and a 40-byte
	// one contributes its bytes 8..39.
	byte[] randomBytes = new byte[32];
	System.arraycopy(challengeData, Math.max(challengeData.length-32, 0),
                randomBytes, Math.max(32-challengeData.length,0),
                Math.min(challengeData.length, 32));
	Random r = new Random();
	try
        {
            r.input(new ByteArrayInputStream(randomBytes));
        }
        catch (IOException e)
        {
        }
	return r;
    }

    /**
     * Returns the session ID this session will use.
     */
    public SessionID getSessionID()
    {
	return sessionID;
    }
    
    /**
     * Returns the handshake type: 1.
     * @see com.ixvetro.SSL.Message#getType
     */
    public int getType()
    {
	return 1;
    }
    
    /**
     * Provides the version of the client based on the version field
     * of the ClientHelloV2 message.  This field should not be
     * trusted as a security parameter.
     */
    public ProtocolVersion getVersion()
    {
	return protocolVersion;
    }
    
    /**
     * @exception IOException if the data that are read do not
     * represent a ClientHelloV2 message
     */
    public void input(InputStream in) throws IOException
    {
	// The message-type byte comes first; end of stream reads as -1 and also fails this check.
	byte type = (byte) in.read();
	if (type != getType())
	    throw new IOException("Attempted to fill a ClientHelloV2 object with a different type message: " + type);
	// Reuses an existing version object instead of allocating a new one.
	if (protocolVersion == null)
	    protocolVersion = new ProtocolVersion(in);
	else
	    protocolVersion.input(in);
	int cipherSpecLength = Utils.inputShort(in) & 0xFFFF;
	int sessionIDLength = Utils.inputShort(in) & 0xFFFF;
	int challengeLength = Utils.inputShort(in) & 0xFFFF;
	// Only an empty or 16-byte session ID is accepted, and the check runs before any buffers are
	// allocated.
	if (sessionIDLength != 0 && sessionIDLength != 16)		
	    throw new SSLException("Invaild Session ID length for a SSL v2 Client Hello: " + sessionIDLength);				
	// The field counts bytes and each kind takes 3, so a length of 9 gives 3 kinds.
	cipherKinds = new int[cipherSpecLength/3];
	byte[] sessionIDBytes = new byte[sessionIDLength];
	challengeData = new byte[challengeLength];
	for (int i = 0; i < cipherKinds.length; i++)
	    cipherKinds[i] = Utils.input24bit(in);
	// readFully fills the whole array or throws EOFException if the stream ends first.
	DataInputStream din = new DataInputStream(in);
	din.readFully(sessionIDBytes);
	din.readFully(challengeData);
	this.sessionID = new SessionID(sessionIDBytes);
    }
    
    /**
     * Returns the length of this message.
     * @see com.ixvetro.SSL.Message#length
     */
    public int length()
    {
	// The 9 header bytes are the type byte, three 2-byte lengths and 2 for the version. Example: 3
	// kinds, a 16-byte ID and a 32-byte challenge give 9+9+16+32 = 66.
	return 9+3*cipherKinds.length+sessionID.getID().length+challengeData.length;
    }
    
    /**
     * @exception IOException if the data can not be written
     * to the given OutputStream
     */
    public void output(OutputStream out) throws IOException
    {
	out.write(getType());
	protocolVersion.output(out);
	// The lengths go out as byte counts, so the kind count is multiplied by 3.
	Utils.outputShort(3*cipherKinds.length, out);
	Utils.outputShort(sessionID.getID().length, out);
	Utils.outputShort(challengeData.length, out);
	for (int i = 0; i < cipherKinds.length; i++)
	    Utils.output24bit(cipherKinds[i], out);
	out.write(sessionID.getID());
	out.write(challengeData);
    }
    
    /**
     * Changes the challenge data of this ClientHelloV2 to the new data.
     * These data is converted into a random value when returned as part
     * of a <tt>ClientHello</tt> interface.
     */
    public void setChallengeData(byte[] chal)
    {
	// null becomes an empty array so that length(), output() and getRandom() never see null here.
	if (chal == null)
	    this.challengeData = new byte[0];
	else
	    this.challengeData = chal;
    }
    
    /**
     * Changes the list of cipher kinds to this new one.
     */
    public void setCipherKinds(int[] ck)
    {
	if (ck == null)
	    this.cipherKinds = new int[0];
	else
	    this.cipherKinds = ck;
    }
    
    /**
     * Sets the session ID of this ClientHelloV2.  This will be the value
     * returned by a <tt>ClientHello</tt> interface.
     */
    public void setSessionID(SessionID sID)
    {
	sessionID = sID;
    }
    
    /**
     * Sets the highest version of SSL supported by the client.
     */
    public void setVersion(ProtocolVersion p)
    {
	this.protocolVersion = p;
    }
    
    /**
     * Returns a String describing the content of this
     * ClientHelloV2 message
     */
    public String toString()
    {
	StringBuffer temp = new StringBuffer("(ClientHelloV2){");
	temp.append("ProtocolVersion="+protocolVersion+", ");
	temp.append("CipherKinds={");
	for (int i = 0; i < cipherKinds.length; i++)
	{
	    temp.append(cipherKinds[i]);
	    if (i+1 != cipherKinds.length)
		temp.append(", ");
	}
	temp.append("}, ");
	temp.append("SessionID="+sessionID+", ");
	temp.append("ChallengeData="+Utils.toHexString(challengeData)+"}");
	return temp.toString();
    }
    
}
