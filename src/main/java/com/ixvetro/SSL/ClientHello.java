package com.ixvetro.SSL;

/**
 * This interface allows easy access to the 
 * fields of the ClientHello message.
 */
public interface ClientHello
{
    
    /**
     * Erases the data of this <tt>ClientHello</tt>.
     */
    public void erase();
    
    /**
     * Returns an array of the cipher suites given in the hello message.
     */
    public short[] getCipherSuites();
    
    /**
     * Returns an array of the compression methods given in the hello message.
     */
    public Compression[] getCompressionMethods();
    
    /**
     * Returns the random object of the hello message.  This should not
     * be modified but may be read.
     */
    public Random getRandom();
    
    /**
     * Returns the session ID object of the hello message.  This should not
     * be modified but may be read.
     */
    public SessionID getSessionID();
    
    /**
     * Provides the version of the client (indicated by the hello message).
     * This version is whatever the client says it is and should not be trusted.
     */
    public ProtocolVersion getVersion();  
    
}
