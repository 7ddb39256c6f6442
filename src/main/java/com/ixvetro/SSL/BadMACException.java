package com.ixvetro.SSL;

/**
    Exception indicating the data application record protocol MAC did not compute

    @see SSLException
*/
public class BadMACException extends SSLException {
    /**
       Constructs a new exception without a detail message.
     */
    public BadMACException() {
    }

     /**
      * Keeps only the wrapped exception's toString() text as the message, not the exception
      * itself.
      */
     public BadMACException(Exception exc) {
	super(exc.toString());
    }
    
    /**
       Constructs a new exception with the specified detail message.
       The recipient may retrieve this message using the
       <code>getMessage</code> method.

       @param  message   the detail message.
     */
    public BadMACException(String message) {
	super(message);
    }
}
