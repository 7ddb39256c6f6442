package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ClientHello body
 */
class ClientHelloV3 extends HandshakeBody implements ClientHello
{
    
    private static final int handshakeType = CLIENT_HELLO;
    private ProtocolVersion version;
    private Random random;
    private SessionID sessionID;
    private short[] cipherSuites;
    private Compression[] compressionMethods;
    /**
     * Body length from the handshake header; input() uses it to work out how many trailing
     * extension bytes are left.
     */
    private int inputLength;
    private byte[] extensions;

    /**
     * create a client hello to send
     */
    public ClientHelloV3(ProtocolVersion v, short[] cipherSuites,
			RandomBitsSource rng)
    {
        // No compression list, session ID or state is passed, so only NULL compression is offered
        // along with a new session ID.
        this(v, cipherSuites, null, rng, null, null);
    }
    
    /**
     * create a client hello to send; when a session ID is given, the
     * pending CipherSpec is forced into the cipherSuites.
     */
    public ClientHelloV3(ProtocolVersion v, short[] cipherSuites, RandomBitsSource rng,
                       SessionID id, SessionState state)
    {
        // A hello must offer at least one suite.
        if(cipherSuites == null || cipherSuites.length == 0)
            throw new IllegalStateException("No cipherSuites specified");
        version = v;
        random = new Random(rng);
        if(id == null)
        {
            sessionID = new SessionID();
            // Cloned so later changes to the caller's array do not alter this message.
            this.cipherSuites = cipherSuites.clone();
            compressionMethods = new Compression[] { Compression.NULL };
        }
        else
        {
//            Put the pending cipher suite into the array of cipher suites if
//            it's not already in it
            sessionID = id;
            // When resuming, state must be non-null. The pending suite is appended last if it is
            // absent. Example: offered {A,B} with pending C gives {A,B,C}, while pending B keeps
            // {A,B}.
            short cipherSuite = state.getPendingCS().getCipherSuite();
            this.cipherSuites = null;
            for(int i = 0; i < cipherSuites.length && this.cipherSuites == null; i++)
                if(cipherSuite == cipherSuites[i])
                    this.cipherSuites = cipherSuites.clone();

            if(this.cipherSuites == null)
            {
                this.cipherSuites = new short[cipherSuites.length + 1];
                System.arraycopy(cipherSuites, 0, this.cipherSuites, 0, cipherSuites.length);
                this.cipherSuites[cipherSuites.length] = cipherSuite;
            }
            // Without a caller list, resumption offers only the session's own compression method.
            compressionMethods = new Compression[] { state.getCompressionMethod() };
        }
    }
    
    /**
     * create a client hello to send
     */
    public ClientHelloV3(ProtocolVersion v, short[] cipherSuites,
			 Compression[] cm, RandomBitsSource rng, SessionID id, 
                          SessionState state)
    {
        if(cipherSuites == null || cipherSuites.length == 0)
            throw new IllegalStateException("No cipherSuites specified");
	version = v;
	random = new Random(rng);
        if(id == null)
        {
            sessionID = new SessionID();
            this.cipherSuites = cipherSuites.clone();
            // A null or empty list means NULL compression only.
            if(cm == null || cm.length == 0)
                compressionMethods = new Compression[] { Compression.NULL };
            else
                compressionMethods = cm.clone();
        }
        else
        {
//            Put the pending cipher suite into the array of cipher suites if
//            it's not already in it
            sessionID = id;
            short cipherSuite = state.getPendingCS().getCipherSuite();
            this.cipherSuites = null;
            for(int i = 0; i < cipherSuites.length && this.cipherSuites == null; i++)
                if(cipherSuite == cipherSuites[i])
                    this.cipherSuites = cipherSuites.clone();

            if(this.cipherSuites == null)
            {
                this.cipherSuites = new short[cipherSuites.length + 1];
                System.arraycopy(cipherSuites, 0, this.cipherSuites, 0, cipherSuites.length);
                this.cipherSuites[cipherSuites.length] = cipherSuite;
            }

            // With a caller list, the session's method is matched by value and appended if absent,
            // just as the suite is above.
            if(cm != null)
            {
//                Put the pending compression method into the array of compression
//                methods if it's not already in it
                Compression compressionMethod = state.getCompressionMethod();
                compressionMethods = null;
                for(int i = 0; i < cm.length && compressionMethods == null; i++)
                    if (compressionMethod.getValue() == cm[i].getValue())
                        compressionMethods = cm.clone();

                if(compressionMethods == null)
                {
                    compressionMethods = new Compression[cm.length + 1];
                    System.arraycopy(cm, 0, compressionMethods, 0, cm.length);
                    compressionMethods[cm.length] = compressionMethod;
                }
            }
            else
	      compressionMethods = new Compression[] { state.getCompressionMethod() };
        }
    }
    
    /**
     * create a client hello from received data
     */
    public ClientHelloV3(InputStream in, int length) throws IOException
    {
	// Must be set before input(), which compares it with length() to size the extensions.
	inputLength = length;
        input(in);
    }
    
    /**
     * Erase parts of the ClientHello that contain secret data
     */
    public void erase()
    {
        if (random != null)
            random.erase();
        if (sessionID != null)
            sessionID.erase();
    }
    
    /**
     * get the client hello's cipher suites
     */
    public short[] getCipherSuites()
    {
	return cipherSuites;
    }
    
    /**
     * get the client hello's compression methods
     */
    public Compression[] getCompressionMethods()
    {
	return compressionMethods;
    }
    
    /**
     * get the handshake type: client hello = 1
     */
    public int getHandshakeType()
    {
	return handshakeType;
    }
    
    /**
     * get the random number
     */
    public Random getRandom()
    {
	return random;
    }
    
    /**
     * get the session ID
     */
    public SessionID getSessionID()
    {
	return sessionID;
    }
    
    /**
     * get the highest version of SSL supported by the caller
     */
    public ProtocolVersion getVersion()
    {
	return version;
    }
    
    /**
     * read the message from an input stream
     */
    public void input(InputStream in) throws IOException
    {
	version = new ProtocolVersion(in);
	random = new Random(in);
	sessionID = new SessionID(in);
	int nCipherSuites = Utils.inputShort(in) & 0xFFFF;
	// The field counts bytes and each suite takes 2, so 6 gives 3 suites.
	cipherSuites = new short[nCipherSuites/2];
	for (int i = 0; i < cipherSuites.length; i++)
	    cipherSuites[i] = Utils.inputShort(in);
	// Masked so the one-byte count reads as 0..255.
	int nCompMethods = Utils.inputByte(in) & 0xFF;
	compressionMethods = new Compression[nCompMethods];
	int n = 0;
	while (n < nCompMethods)
	    compressionMethods[n++] = new Compression(in);
        // Cleared first so that length() below counts only the fields already read.
        extensions = null;
  
        // Whatever the header length leaves after the known fields is kept as raw extensions.
        // Example: a length of 80 with 70 bytes of fields leaves 10. Zero or less reads nothing.
        int ext = inputLength - length();
        if(ext > 0)
            extensions = Utils.inputBytes(in, ext);
    }
    
    /**
     * get the length of this message
     */
    public int length()
    {
	return version.length() +
	random.length() +
	sessionID.length() +
	2 +                                          // 2 for cipherSuites length
	(2*cipherSuites.length) +                    // each CipherSuite
	1 +                                          // 1 for compression length
	(compressionMethods.length * Compression.NULL.length()) +
        (extensions == null ? 0 : extensions.length);
    }
    
    /**
     * write the message to an output stream
     */
    public void output(OutputStream out) throws IOException
    {
	version.output(out);
	random.output(out);
	sessionID.output(out);
	// The suite count is written as a byte length, 2 per suite.
	Utils.outputShort((short) (2*cipherSuites.length), out);
	for (int i = 0; i < cipherSuites.length; i++)
	    Utils.outputShort(cipherSuites[i], out);
	out.write(compressionMethods.length);
	for (int i = 0; i < compressionMethods.length; i++)
	    compressionMethods[i].output(out);
        
        // Extensions go out byte for byte as they were read, after the compression methods.
        if(extensions != null)
            out.write(extensions);
    }
    
    public String toString()
    {
	String temp;
	temp = "Version = " + version + ", " +
	"random = " + random + ", " +
	"sessionID = " + sessionID + ", " +
	"cipherSuites = " + cipherSuites.length + " {";
	for (int i = 0; i < cipherSuites.length; i++)
	{
	    temp += Integer.toString(cipherSuites[i], 16);
	    if (i < cipherSuites.length - 1)
		temp += ", ";
	    else temp += "}, ";
	}
	temp += "compressionMethods = " + compressionMethods.length + " {";
	for (int i = 0; i < compressionMethods.length; i++)
	{
	    temp += Integer.toString(compressionMethods[i].getValue(), 16);
	    if (i < compressionMethods.length - 1)
		temp += ", ";
	    else temp += "}";
	}
        if(extensions != null)
            temp += "extensions=" + Utils.toHexString(extensions);
	return temp;
    }
    
}
