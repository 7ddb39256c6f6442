package com.ixvetro.SSL;

import com.ixvetro.cert.X500Name;

public class ClientAuthenticationException extends SSLException
{
    /**
     * Starts empty so getRootCAsNames returns an array until setRootCAsNames replaces it.
     */
    private X500Name[] cas = new X500Name[0];
    
    public ClientAuthenticationException()
    {
    }
    
    ClientAuthenticationException(Exception x)
    {
	// Keeps only the cause's text; the cause is not chained.
	super(x.toString());
    }
    
    public ClientAuthenticationException(String msg)
    {
	super(msg);
    }
    
    /**
     * Gets the list of certificate authority names that can verify the
     * client certificate, as set on this exception.
     * @return The list of names or an empty array if there are none.
     */
    public X500Name[] getRootCAsNames()
    {
	return cas;
    }

    void setRootCAsNames(X500Name[] cas)
    {
	this.cas = cas;
    }
}
