package com.ixvetro.SSL;

import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Alert record: one level byte followed by one error byte. An Alert built from a stream is
 * returned only for WARNING alerts; a FATAL one ends in an exception.
 */
final public class Alert extends Message {
    /**
     * Record content type 21, the alert type in SSL 3.0 and TLS.
     */
    private static final int type = 21;
    private Error      error;
    private Level      level;

    /**
       Constructor for message to be sent.
       @param level the Level of the Alert to send
       @param error the Error in the Alert to send.
    */
    public Alert(Level level,  Error error) {
        this.error = error;
	this.level = level;
    }

    /**
       Constructor for received Alerts.  This constructor will parse out
       the level and error information from the stream and, if the received
       Alert is of Level FATAL, an SSLException will be thrown.
    */
    public Alert(InputStream stream)
	throws IOException
    {
	this.input(stream);
	
	// Level and error are parsed first so the thrown SSLException carries the received Error. For
	// a FATAL alert the caller never gets the Alert object.
	if (this.level.getValue() == Level.FATAL.getValue())
	    throw new SSLException("Fatal alert received. Error: " + 
				   this.error, this.error);
    }

    /**
       Get the Error component of this Alert message.
       @return the Error component of this Alert message.
    */
    public Error getError() {
        return error;
    }

    /**
       Get the Level component of this Alert message.
       @return the Level component of this Alert message.
    */
    public Level getLevel() {
        return level;
    }

    /**
       Gets the type of this message.  Alerts use the type
       SSL.Alert
       @return the type of this message.
    */
    public int getType(){
	return type;
    }

    public void input(InputStream stream)
	throws IOException
    {
	// Follows the wire order: level byte, then error byte. Each read throws InvalidInputException
	// on an unknown value, including -1 at end of stream.
	level = Level.inputInstance(stream);
	error = Error.inputInstance(stream);
    }

    public int length() {
	// Always two bytes, one for the level and one for the error.
	return 2;
    }

    public void output(OutputStream stream)
	throws IOException
    {
        // write(int) sends only the low 8 bits; every defined level and error value fits in one
        // byte.
        stream.write(level.getValue());
	stream.write(error.getValue());
    }

    public String toString() {
	return "Alert: Level = " + level + ", Error = " + error;
    }

    /**Defines the different alert levels.  Currently defined levels
       are WARNING and FATAL. 
       
       @see SSLException
    */
    final public static class Level {
	/** The level for warning alerts.  Warning alerts do not terminate
	    the SSL session.
	    @see SSLException
	*/
	public static final Level WARNING = new Level(1);

	/** The level for fatal alerts.  An SSLException will be thrown
	    when such an Alert is received.
	    
	    @see SSLException
	*/
	public static final Level FATAL = new Level(2);

	private int value;

	/**
	 * Private, so WARNING and FATAL are the only instances; inputInstance returns those shared
	 * objects.
	 */
	private Level(int value) {
	    this.value = value;
	}

	public int getValue() {
	    return value;
	}

	public static Level inputInstance(InputStream stream)
	    throws IOException
	{
	    int lev = stream.read();

	    if (lev == Level.WARNING.getValue())
		return Level.WARNING;
	    if (lev == Level.FATAL.getValue())
		return Level.FATAL;
	    throw new InvalidInputException("Alert level unrecognized");
	}

	public String toString() {
	    if (this.value == Level.WARNING.getValue())
		return "WARNING";
	    else if (this.value == Level.FATAL.getValue())
		return "FATAL";
	    else
		return "UNKNOWN";
	}

    }

    /**
     * Alert description codes. Each constant registers itself in errors by value, so inputInstance
     * can map a received byte back to the shared instance.
     */
    final public static class Error {
	/** The CLOSE_NOTIFY Error should be used to terminate an SSL
	    connection.
	*/
	public static final Error CLOSE_NOTIFY = new Error(0, "CLOSE NOTIFY");

	/** The UNEXPECTED_MESSAGE Error should be used when an inappropriate
	    message is received.
	*/
	public static final Error UNEXPECTED_MESSAGE = new Error(10, "UNEXPECTED MESSAGE");
	public static final Error BAD_RECORD_MAC = new Error(20, "BAD RECORD MAC");
	public static final Error DECOMPRESSION_FAILURE = new Error(30, "DECOMPRESSION FAILURE");

	/** The HANDSHAKE_FAILURE Error is used to indicate that the
	    the two cryptographic suites supported by peer are incompatible.
	*/
	public static final Error HANDSHAKE_FAILURE = new Error(40, "HANDSHAKE FAILURE");
        
	public static final Error NO_CERTIFICATE = new Error(41, "NO CERTIFICATE");
	public static final Error BAD_CERTIFICATE = new Error(42, "BAD CERTIFICATE");
	public static final Error UNSUPPORTED_CERTIFICATE = new Error(43, "UNSUPPORTED CERTIFICATE");
	public static final Error CERTIFICATE_REVOKED = new Error(44, "CERTIFICATE REVOKED");
	public static final Error CERTIFICATE_EXPIRED = new Error(45, "CERTIFICATE EXPIRED");
	public static final Error CERTIFICATE_UNKNOWN = new Error(46, "CERTIFICATE UNKNOWN");

	/** The ILLEGAL_PARAMETER Error is used when one of the 
	    handshake fields do not contain valid values or consistent values.
	*/
	public static final Error ILLEGAL_PARAMETER = new Error(47, "ILLEGAL PARAMETER");
	/**
	 * Declaration order does not matter for lookup because entries are keyed by value, so 21 and
	 * 22 are found even though they are declared after 47.
	 */
	public static final Error DECRYPTION_FAILED = new Error(21, "DECRYPTION FAILED");
	public static final Error RECORD_OVERFLOW = new Error(22, "RECORD OVERFLOW");
	public static final Error UNKNOWN_CA = new Error(48, "UNKNOWN CA");
	public static final Error ACCESS_DENIED = new Error(49, "ACCESS DENIED");
	public static final Error DECODE_ERROR = new Error(50, "DECODE ERROR");
	public static final Error DECRYPT_ERROR = new Error(51, "DECRYPT ERROR");
	public static final Error EXPORT_RESTRICTION = new Error(60, "EXPORT RESTRICTION");
	public static final Error PROTOCOL_VERSION = new Error(70, "PROTOCOL VERSION");
	public static final Error INSUFFICIENT_SECURITY = new Error(71, "INSUFFICIENT SECURITY");

	/** Used when there is an error on local processing of
	    an SSL operation not part of input or output. 
	*/
	public static final Error INTERNAL_ERROR = new Error(80, "INTERNAL ERROR");

	/** This error terminates a handshake when the user 
	    canceled the handshake operation.
	*/
	public static final Error USER_CANCELED = new Error(90, "USER CANCELED");
	public static final Error NO_RENEGOTIATION = new Error(100, "NO RENEGOTIATION");

	private int value;
	private String description;
	/**
	 * Must stay without an initializer. The constants above are built first, in textual order, and
	 * an initializer here would run afterwards and replace the filled table. The constructor
	 * creates the table on first use.
	 */
	private static Hashtable errors;

	private Error(int value, String description) {
	    this.value = value;
	    this.description = description;
	    if (Error.errors == null)
		Error.errors = new Hashtable();
	    // A second constant with the same value would replace the first in lookups.
	    Error.errors.put(new Integer(value), this);
	}

	public int getValue() {
	    return value;
	}

	public static Error inputInstance(InputStream stream)
	    throws IOException
	{
	    Integer code = new Integer(stream.read());
	    
	    // Unknown codes, and -1 at end of stream, are not in the table and are rejected.
	    if (Error.errors.containsKey(code))
		return (Error)Error.errors.get(code);
	    
	    throw new InvalidInputException("Alert error unrecognized");
	}

	public String toString() {
	    return description;
	}
    }
}
