package com.ixvetro.SSL;

import java.util.Hashtable;

/**
   SSL specific exception
   @see SSLException
*/
final public class AlertException extends SSLException {

    /**
     * Holds one alert per protocol version key (TLS1, SSL_TLS, SSL3). Putting a second alert for
     * the same version replaces the first.
     */
    private final Hashtable alerts = new Hashtable();
    
    public static final String TLS1 = "TLS1";
    public static final String SSL_TLS = "SSL_TLS";
    public static final String SSL3 = "SSL3";
    /**
     * Kind of failure, read back through getExceptionType; it is EXC_SSL unless a constructor is
     * given another.
     */
    public static final int EXC_SSL = 0;
    public static final int EXC_BAD_MAC = 1;
    public static final int EXC_RUN = 2;

    private int exceptionType = EXC_SSL;
    
    /**
       Constructs a new exception whose detail message is the string
       form of the given exception.

       @param  exc   the exception being wrapped.
     */
    public AlertException(Exception exc, String version, Alert alert)
    {
       this(exc.toString(), version, alert, EXC_SSL);
       
    }

    public AlertException(Exception exc, String version, Alert alert, int exceptionType)
    {
       // Only exc.toString() is kept as the message; the wrapped exception is not attached as a
       // cause.
       super(exc.toString());
       alerts.put(version, alert);
       this.exceptionType = exceptionType;
    }
    
       
    /**
       Constructs a new exception with the specified detail message.
       The recipient may retrieve this message using the
       <code>getMessage</code> method.

       @param  message   the detail message.
     */
    public AlertException(String message, String version, Alert alert)
    {
       this(message, version, alert, EXC_SSL);
    }

    public AlertException(String message, String version, Alert alert, int exceptionType)
    {
       super(message);
       alerts.put(version, alert);
       this.exceptionType = exceptionType;
    }

    public void addAlert(String version, Alert alert)
    {
	alerts.put(version, alert);
    }
    
    public Alert getAlertSSL3()
    {
	// Returns null when no alert was stored under that version.
	return (Alert) alerts.get(SSL3);
    }
    
    public Alert getAlertSSL_TLS()
    {
	return (Alert) alerts.get(SSL_TLS);
    }
    
    public Alert getAlertTLS1()
    {
	return (Alert) alerts.get(TLS1);
    }
   
   public int getExceptionType()
   {
      return exceptionType;
   }
}
