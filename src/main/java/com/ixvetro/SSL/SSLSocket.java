package com.ixvetro.SSL;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
<P>The main class for the SSLava SSL 3.0/TLS 1.0 implementation.  This
is the external interface to the implementation, and can be used as might be
a standard java.net.Socket.  It supports both client and server mode.
The mode is automatically determined based on the constructor used to
construct the SSLSocket.
</P>

@see SSLParams
@see SSLServerSocket
*/
public class SSLSocket extends Socket
{
  /**
   * Set once a close notify has been received; awaitClose() then returns at once.
   */
  private boolean closeNotifyReceived = false;
  /**
   * Cached result of the SSL2 plugin lookup; it is meaningful only once checkedForSSL2Plugin is
   * true.
   */
  private static boolean ssl2Supported = false;
  private static volatile boolean checkedForSSL2Plugin = false;


  /* fields that represent SSL session state */
  /** server host name */
  protected String serverName;
  /** port to which we're attached */
  protected int port = -1;
  /** record layer of the protocol */
  private Record record;
  /** handshake protocol */
  private Handshake handshake;
  private RecordInputStream recordIS;
  private RecordOutputStream recordOS;
  /** parameters which define the behavior of this socket */
  private SSLParams params;
  private SSLCrypto sslCrypto;
  private SessionParams sessionParams;
  /**
   * When set, this socket forwards its calls to the SSL2 socket built by clientSwap or serverSwap.
   */
  private SSLSocket sslSocketV2;
  private boolean rawClient;
  /**
   * Separate locks for the two lazily created record streams, so creating one never waits on the
   * other.
   */
  private final Object lockRecordIS = new Object();
  private final Object lockRecordOS = new Object();


  /**
   * Only the crypto provider is set; record and handshake stay null, so any method here that uses
   * them cannot run until a subclass fills them in.
   */
  protected SSLSocket() throws IOException {
    sslCrypto = SSLCrypto.getInstance();
  }


  /**
  * Constructs an uninitialized SSLSocket
  */

  public SSLSocket(SSLParams params)
	throws IOException
	{
    // No streams are given to the Record; initialize() later installs the superclass streams.
    // rawClient is true, so the streams stay raw until a handshake is performed.
    this.params = params;
	  sslCrypto = SSLCrypto.getInstance();
	  record = new Record (
      params.getProtocolVersion(),
      new SessionState(false,sslCrypto,params.getDebug(), params.getDebugOutputStream()),
      new ConnectionState());
	  handshake = new Handshake(record, params, false, sslCrypto, this);
    rawClient = true;
  }


	/**
	* May only be used with SSLServerSocket
  */

	SSLSocket(SSLParams params, InputStream postAcceptIS,
		OutputStream postAcceptOS, String peerHostName,
		int peerPort) throws IOException
	{
    this.params = params;
		// The streams come from the accepted connection. The peer's name and port are kept for the
		// handshake and for getServerName() and getPort().
		serverName = peerHostName;
		port = peerPort;
		sslCrypto = SSLCrypto.getInstance();
		record =
      new Record(params.getProtocolVersion(),
        new SessionState(false,sslCrypto,params.getDebug(), params.getDebugOutputStream()),
        new ConnectionState(),
        postAcceptIS,
        postAcceptOS);
		handshake = new Handshake(
			record, params, peerHostName, peerPort, false, sslCrypto, this);
    rawClient = true;
  }


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that
  * socket.</P>
  *
	* <P>Uses the default SSLParams object. </P>
  *
	* @param theServerName server host name
	* @param portNumber port number being used
	* @exception java.net.UnknownHostException if the server name can't be found
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (String theServerName, int portNumber) throws UnknownHostException, IOException {
    this(theServerName, portNumber, new SSLParams());
  }


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>Performs the handshake finishing before returning.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
	* @param theServerName server host name
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
	* @exception java.net.UnknownHostException if the server name can't be found
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (String theServerName, int portNumber, SSLParams params) throws UnknownHostException, IOException {

    this (theServerName, portNumber, params, true);

  }


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>If <code>handshake</code> is <code>true</code> then performs the
  * handshake before returning.  If <code>handshake</code> is
  * <code>false</code> then does not perform the handshake and relies on the
  * programmer to invoke performClientHandshake() at some later time to
  * start and perform the handshake.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
	* @param theServerName server host name
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
  * @param handshake whether or not to do the handshake inside the constructor
	* @exception java.net.UnknownHostException if the server name can't be found
	* @exception java.io.IOException on general IO problems.
  */
  public SSLSocket (
    String theServerName,
    int portNumber,
    SSLParams params, boolean handshake) throws UnknownHostException, IOException
  {
    // The TCP connection is opened here, outside the try, so a failed connect leaves nothing to
    // close. Any IOException after this point closes the underlying socket before it is rethrown.
    super(theServerName,portNumber);
    try {
      this.params = params;
      sslCrypto = SSLCrypto.getInstance();
      record =
        new Record(
          params.getProtocolVersion(),
          new SessionState (true, sslCrypto, params.getDebug(), params.getDebugOutputStream()),
          new ConnectionState(),
	        super.getInputStream(),
	        super.getOutputStream());
      serverName = theServerName;
      port = portNumber;
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln("Connected to "+ theServerName+":"+portNumber);
      }
      // With a deferred handshake the socket stays raw: getInputStream() and getOutputStream()
      // hand out the plain TCP streams until performClientHandshake() runs.
      rawClient = !handshake;
      this.handshake = new Handshake(
        record, params, serverName, portNumber, true, sslCrypto, this);
      if (handshake) {
        this.handshake.startHandshake();
      }
      // During startHandshake, clientSwap or serverSwap may set sslSocketV2. The negotiated
      // parameters then live in that socket and getSessionParams() delegates to it, so nothing is
      // copied here.
      if (sslSocketV2 == null) {
        sessionParams = record.getSessionParams();
      }
      // This order keeps sessionParams taken from the record before the handshake state is erased.
      this.handshake.erase();
    }
    catch (IOException e) {
      // record is still null if SSLCrypto.getInstance() or the Record constructor threw, hence the
      // null check before logging.
      if (record != null && record.getSessionState().getDebug()) {
        record.getSessionState().debugln("SSLSocket initialization to "+serverName+":"+portNumber+" failed.");
      }
      super.close();
      throw e;
    }
	}


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the default SSLParams object. </P>
  *
	* @param theServerName server host name
	* @param portNumber port number being used
  * @param localAddr local address to use
  * @param localPort local port to use
	* @exception java.net.UnknownHostException if the server name can't be found
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (
    String theServerName,
    int portNumber,
    java.net.InetAddress localAddr,
    int localPort) throws UnknownHostException, IOException
  {
    this(theServerName, portNumber, localAddr, localPort, new SSLParams());
  }


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>Performs the handshake finishing before returning.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
	* @param theServerName server host name
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
  * @param localAddr local address to use
  * @param localPort local port to use
	* @exception java.net.UnknownHostException if the server name can't be found
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (
    String theServerName,
    int portNumber,
    java.net.InetAddress localAddr,
    int localPort,
    SSLParams params) throws UnknownHostException, IOException
  {
    this(theServerName, portNumber, localAddr, localPort, params, true);
  }


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>If <code>handshake</code> is <code>true</code> then performs the
  * handshake before returning.  If <code>handshake</code> is
  * <code>false</code> then does not perform the handshake and relies on the
  * programmer to invoke performClientHandshake() at some later time to
  * start and perform the handshake.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
	* @param theServerName server host name
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
  * @param localAddr local address to use
  * @param localPort local port to use
  * @param handshake whether or not to do the handshake inside the constructor
	* @exception java.net.UnknownHostException if the server name can't be found
	* @exception java.io.IOException on general IO problems.
  */
  public SSLSocket (
    String theServerName,
    int portNumber,
    java.net.InetAddress localAddr,
    int localPort,
    SSLParams params, boolean handshake) throws UnknownHostException, IOException
  {
    super(theServerName,portNumber,localAddr,localPort);
    try {
      this.params = params;
      sslCrypto = SSLCrypto.getInstance();
      record =
        new Record(
          params.getProtocolVersion(),
          new SessionState (true, sslCrypto, params.getDebug(), params.getDebugOutputStream()),
          new ConnectionState(),
	        super.getInputStream(),
	        super.getOutputStream());
      serverName = theServerName;
      port = portNumber;
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln("Connected to "+ theServerName+":"+portNumber);
      }
      rawClient = !handshake;
      this.handshake = new Handshake(
        record, params, serverName, portNumber, true, sslCrypto, this);
      if (handshake) {
        this.handshake.startHandshake();
      }
      if (sslSocketV2 == null) {
        sessionParams = record.getSessionParams();
      }
      this.handshake.erase();
    }
    catch (IOException e) {
      if (record != null && record.getSessionState().getDebug()) {
        record.getSessionState().debugln("SSLSocket initialization to "+serverName+":"+portNumber+" failed.");
      }
      super.close();
      throw e;
    }
	}



  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket</P>
  *
	* <P>Uses the default SSLParams object. </P>
  *
  * @param addr IP address to connect to
	* @param portNumber port number being used
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (java.net.InetAddress addr, int portNumber)
  throws IOException
  {
    this(addr, portNumber, new SSLParams());
  }


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>Performs the handshake finishing before returning.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
  * @param addr IP address to connect to
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (java.net.InetAddress addr, int portNumber, SSLParams params)
  throws IOException
  {
    this(addr, portNumber, params, true);
  }



  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>If <code>handshake</code> is <code>true</code> then performs the
  * handshake before returning.  If <code>handshake</code> is
  * <code>false</code> then does not perform the handshake and relies on the
  * programmer to invoke performClientHandshake() at some later time to
  * start and perform the handshake.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
  * @param addr IP address to connect to
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
  * @param handshake whether or not to do the handshake inside the constructor
	* @exception java.io.IOException on general IO problems.
  */
  public SSLSocket (java.net.InetAddress addr, int portNumber,
    SSLParams params, boolean handshake)
    throws IOException
  {
    super(addr,portNumber);
    try {
      this.params = params;
      sslCrypto = SSLCrypto.getInstance();
      record =
        new Record(
          params.getProtocolVersion(),
          new SessionState (true, sslCrypto, params.getDebug(), params.getDebugOutputStream()),
          new ConnectionState(),
	        super.getInputStream(),
	        super.getOutputStream());
      // serverName holds the textual IP address here, not a host name, so getServerName() and the
      // handshake both see the address.
      serverName = addr.getHostAddress();
      port = portNumber;
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln("Connected to "+ addr+":"+portNumber);
      }
      rawClient = !handshake;
      this.handshake = new Handshake(
        record, params, serverName, portNumber, true, sslCrypto, this);
      if (handshake) {
        this.handshake.startHandshake();
      }
      if (sslSocketV2 == null) {
        sessionParams = record.getSessionParams();
      }
      this.handshake.erase();
    }
    catch (IOException e) {
      if (record != null && record.getSessionState().getDebug()) {
        record.getSessionState().debugln("SSLSocket initialization to "+serverName+":"+portNumber+" failed.");
      }
      super.close();
      throw e;
    }
	}


  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the default SSLParams object. </P>
  *
  * <P>Performs the handshake finishing before returning.</P>
  *
  * @param addr IP address to connect to
	* @param portNumber port number being used
  * @param localAddr local address to use
  * @param localPort local port to use
	* @exception java.io.IOException on general IO problems.
  */
  public SSLSocket (java.net.InetAddress addr,
    int portNumber,
    java.net.InetAddress localAddr,
    int localPort)
    throws IOException
  {
    this(addr, portNumber, localAddr, localPort, new SSLParams());
  }



  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>Performs the handshake finishing before returning.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
  * @param addr IP address to connect to
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
  * @param localAddr local address to use
  * @param localPort local port to use
	* @exception java.io.IOException on general IO problems.
  */

  public SSLSocket (java.net.InetAddress addr,
    int portNumber,
    java.net.InetAddress localAddr,
    int localPort,
    SSLParams params)
    throws IOException
  {
    this(addr, portNumber, localAddr, localPort, params, true);
  }



  /**
	* <P>Creates an SSL connection to the specified SocketServer
	* port by invoking the constructor of the parent class
	* and then performing an SSL connection across that the
  * socket.</P>
  *
	* <P>Uses the SSLParams object passed in to determine what the cipher
  * suite is, whether or not the server should authenticate itself, whether
  * or not the server should require a certificate from the client
  * and whether to use session ids instead of full handshakes.</P>
  *
  * <P>If <code>handshake</code> is <code>true</code> then performs the
  * handshake before returning.  If <code>handshake</code> is
  * <code>false</code> then does not perform the handshake and relies on the
  * programmer to invoke performClientHandshake() at some later time to
  * start and perform the handshake.</P>
  *
	* <P>If a debug stream has been assigned to the SSLParams object
  * then an message is sent to the debug stream.</P>
  *
  * @param addr IP address to connect to
	* @param portNumber port number being used
	* @param params parameters for setting up the socket
  * @param localAddr local address to use
  * @param localPort local port to use
  * @param handshake whether or not to do the handshake inside the constructor
	* @exception java.io.IOException on general IO problems.
  */
  public SSLSocket (
    java.net.InetAddress addr,
    int portNumber,
    java.net.InetAddress localAddr,
    int localPort,
    SSLParams params, boolean handshake) throws IOException
  {
    super(addr,portNumber,localAddr,localPort);
    try {
      this.params = params;
      sslCrypto = SSLCrypto.getInstance();
      record =
        new Record(
          params.getProtocolVersion(),
          new SessionState (true, sslCrypto, params.getDebug(), params.getDebugOutputStream()),
          new ConnectionState(),
	        super.getInputStream(),
	        super.getOutputStream());
      serverName = addr.getHostAddress();
      port = portNumber;
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln("Connected to "+ addr+":"+portNumber);
      }
      rawClient = !handshake;
      this.handshake = new Handshake(
        record, params, serverName, portNumber, true, sslCrypto, this);
      if (handshake) {
        this.handshake.startHandshake();
      }
      if (sslSocketV2 == null) {
        sessionParams = record.getSessionParams();
      }
      this.handshake.erase();
    }
    catch (IOException e) {
      if (record != null && record.getSessionState().getDebug()) {
        record.getSessionState().debugln("SSLSocket initialization to "+serverName+":"+portNumber+" failed.");
      }
      super.close();
      throw e;
    }
	}


  /**
  * Constructs a socket with no state at all; used by subclasses.
  */
  protected SSLSocket(boolean unused) throws IOException {
  }


  /**
   * <P>Aborts the connection in this socket.  The socket is simply
   * closed without any SSL negotiation or other parties notification
   * of the abort.</P>
   **/
  public void abort() throws IOException {
    if (sslSocketV2 != null) {
	    sslSocketV2.abort();
      return;
    }
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Aborting socket");
    }
    // No close notify is sent; session parameters and record secrets are erased and the socket is
    // closed directly.
    erase();
    internalClose();
    if (record == null) {
      return;
    }
    record.setStatus(Record.ABORTED); // closed
  }


  /**
  * <P>Waits until the close notify message is received from the other
  * side of the connection, reading and discarding any records before it.
  * Is invoked by close(true).</P>
  *
  */

  public void awaitClose()
	throws IOException
	{
    if (sslSocketV2 != null) {
      sslSocketV2.awaitClose();
      return;
    }
    if (record == null) { return; }
		// Returns at once when a close notify was already recorded through
		// setCloseNotifyReceived().
		if (closeNotifyReceived) {return;}
    // Status values used in this class are 1 active, 2 read side closed and 3 closed. Every record
    // that is not a close notify alert is received and discarded.
    while (record.getStatus() != Record.CLOSED) { // 2: read side closed
      try {
			  Message msg = record.receive();
			  if (msg.getType() == 21) { // alert
          Alert a = (Alert)msg;
          if (a.getError().getValue() == Alert.Error.CLOSE_NOTIFY.getValue()) {
            // Answered as RecordInputStream does, unless close(true) has sent ours already.
            try {
              sendCloseNotify();
            }
            catch (IOException e) {
              // the peer may have closed already
            }
			      record.setStatus(Record.CLOSED);
			      if (record.getSessionState().getDebug()) {
              record.getSessionState().debugln("Close notify received: "+a);
			      }
					  setCloseNotifyReceived();
          }
			  }
      }
      catch (NoMoreDataException iox) {
			  // Reaching end of stream before the close notify is an error, unless the params
			  // ignore unexpected EOF. In that case the read side is marked closed and the loop
			  // ends.
			  if (record.getSessionState().getDebug()) {
          record.getSessionState().debugln(
				    "Problems waiting for the close notify: "+iox.getMessage());
			  }
        if (!params.getIgnoreUnexpectedEOF()) {
		      throw new EOFException( "End of stream encountered without"
        + " receiving expected close notify message from peer");
        }
        else { // pretend we got a close
			    record.setStatus(Record.CLOSED);
			    if (record.getSessionState().getDebug()) {
            record.getSessionState().debugln("End of stream reached instead of close notify");
			    }
        }
      }
			catch (SocketException se) {
			  // A SocketException is handled the same way as end of stream. Other IOExceptions
			  // propagate out of the loop unchanged.
			  if (record.getSessionState().getDebug()) {
          record.getSessionState().debugln(
				    "Problems waiting for the close notify: "+se.getMessage());
			  }
        if (!params.getIgnoreUnexpectedEOF()) {
		      throw new EOFException( "End of stream encountered without"
        + " receiving expected close notify message from peer");
        }
        else { // pretend we got a close
			    record.setStatus(Record.CLOSED);
			    if (record.getSessionState().getDebug()) {
            record.getSessionState().debugln("SocketException thrown instead of close notify");
			    }
        }
			}
    }
  }


  /**
   * Loads the SSL2 plugin class at most once and caches both the answer and the class. It is
   * synchronized so concurrent first calls do not race on the two static flags.
   */
  private static synchronized boolean checkForSSL2Plugin() {
    if (checkedForSSL2Plugin) {
      return ssl2Supported;
    }
    Class v2Class = null;
    try {
      v2Class = sslSocketV2Class != null ? sslSocketV2Class :
        (sslSocketV2Class = classForName("com.ixvetro.SSL.SSL2.SSLSocketV2"));
      v2Class.getName();
    }
    catch (Throwable e) {
      // Throwable is caught because classForName turns a missing class into NoClassDefFoundError,
      // which is an Error. A failed load is cached as false and never retried.
      ssl2Supported = false;
      checkedForSSL2Plugin = true;
      return false;
    }
    ssl2Supported = true;
    checkedForSSL2Plugin = true;
    return true;
  }


  static Class classForName(String s)
  {
    try {
      return Class.forName(s);
    } catch(ClassNotFoundException classnotfoundexception) {
      // The checked exception becomes an Error so callers need no throws clause;
      // checkForSSL2Plugin relies on catching it.
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }


  protected void clientSwap(ClientHelloV2 hello, ServerHelloV2 sh, SessionParams sp) throws IOException {
    SSLSocket s = null;
    // ssl2Supported is only set by checkForSSL2Plugin, so this throws unless supportsSSL2() has
    // run and found the plugin.
    if (!ssl2Supported) {
      throw new IOException("Unable to accept SSL2 connections"+
        " without the SSLava SSL2 plugin");
    }
    try {
      // newInstance needs a public no-argument constructor on SSLSocketV2. The object is then set
      // up through constructV2Socket, which this class itself refuses.
      s = (SSLSocket)Class.forName("com.ixvetro.SSL.SSL2.SSLSocketV2").newInstance();
    }
    catch (Exception e) {
      e.printStackTrace();
	    throw new IOException("Unable to load SSL2 libraries: "+e.getMessage());
    }
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Constructing the SSL2 socket.");
    }
    // The V2 socket reads from the record's buffered input stream, so bytes already buffered there
    // stay readable to it. It also writes to the same output stream.
    s.constructV2Socket(record.getBufferedInputStream(), record.getOS(), params,
		  sslCrypto,
		  true, serverName, getPort());
	  // Assigned before the V2 handshake, so from here on close, abort, the getters and
	  // renegotiate delegate to the V2 socket. This holds even if its handshake fails and it is
	  // aborted.
	  sslSocketV2 = s;
	  try {
      sslSocketV2.performV2ClientHandshake(hello, sh, sp);
    }
    catch (IOException x) {
      sslSocketV2.abort();
      throw x;
    }
  }


	/**
  * <P>Closes this socket.  Sends a close notify to the peer without
  * waiting for the peer's close notify; same as <code>close(false)</code>.</P>
	*/
	public void close() throws IOException {
    this.close(false);
  }


	/**
  * <P>Performs the steps involved in closing a connection.</P>
  *
	* <P>If the awaitClose flag is given a value of <code>true</code>,
	* waits for the close notify message from the other end after sending
	* our own.  This may block indefinitely if the peer never sends it.</P>
	*
	* <P>If the awaitClose flag is given a value of <code>false</code>,
	* it does not wait for the other side to send a close notify to this
  * side.</P>
	*/
	public void close(boolean awaitCloseAlert) throws IOException {
    if (sslSocketV2 != null) {
	    // The V2 socket is closed with its own close(), whatever awaitCloseAlert says.
	    sslSocketV2.close();
      return;
    }
    // An already closed socket, or one whose read side was closed by a received close notify, only
    // closes the TCP socket and sends no close notify.
    if (record == null || record.getStatus() == Record.ABORTED ||
      record.getStatus() == Record.CLOSED)
    {
      super.close();
      return;
    }
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Closing "+
        ((record.getProtocolVersionOut().equals(ProtocolVersion.TLS1)) ?  "TLS1" : "SSL") +" socket");
    }
    try {
      sendCloseNotify();
      if (awaitCloseAlert) {
        try {
          awaitClose();
        }
        catch (EOFException e) {
          if (!params.getIgnoreUnexpectedEOF()) {
	          throw e;
          }
        }
      }
    }
    finally {
      // Runs even if sending or awaiting the close notify fails: secrets are erased and the
      // streams and socket are closed. Status 3 then makes any later close() take the early return
      // above.
      erase();
      internalClose();
      if (record != null) {
        record.setStatus(Record.ABORTED);
      }
    }
	}


	/**
	* Should not be invoked on this class.
  */

	protected void constructV2Socket (
		BufferedInputStream v2IS, OutputStream v2OS,
		SSLParams params, SSLCrypto sslCrypto,
		boolean clientMode, String serverName, int port) throws IOException
	{
		// Overridden by the SSL2 socket; on this class, calling it is a usage error.
		throw new IllegalStateException("This method may not be called on the SSLSocket class.");
	}


  void disableInputStream() {
    recordIS.disable();
  }


  void disableOutputStream() {
    if (recordOS != null) { recordOS.disable(); }
  }


  void erase () {
    // Nulling the field after erasing makes a second call a no-op; getSessionParams() then returns
    // null.
    if (sessionParams != null) {
      sessionParams.erase();
      sessionParams = null;
    }
  }


  void eraseRecordSecrets() {
    // Each part is null-checked, so this can run on a partly built socket.
    if (record != null && record.getSessionState() != null) {
      record.getSessionState().erase();
    }
    if (record != null && record.getConnectionState() != null) {
      record.getConnectionState().erase();
    }
  }


  /**
	* Calls {@link #close() close()} upon object finalization.
	*/
	protected void finalize() throws Throwable {
		// Finalization goes through close(), so a close notify may be sent during garbage
		// collection.
		try {
			close();
		} finally {
			super.finalize();
		}
	}


	/**
  * Returns the certificate of the client.  Returns null while the
  * handshake is in progress.  Before the handshake, returns the first
  * client certificate of the parameters, if any.
  *
  * @return the client's certificate
  */
  public SSLCertificate getClientCert() {
    if (handshakeInProgress()) {return null;}
    if (handshakePerformed()) {
      if (sslSocketV2 != null) {
        return sslSocketV2.getClientCert();
      }
      // For a client socket its own certificate is the client certificate; for a server socket it
      // is the peer's. getServerCert() mirrors this.
      return (record.getSessionState().isClient()) ?
        record.getSessionState().getCert() :
        record.getSessionState().getPeerCert();
    }
    else if (handshake != null && handshake.getHandshakeParams() != null &&
      handshake.getHandshakeParams().getSSLParams().getClientCerts() != null)
    {
        // Before the handshake, only the first configured client certificate is returned.
        return (SSLCertificate)handshake.getHandshakeParams().
        getSSLParams().getClientCerts().elementAt(0);
    }
    else {
      return null;
    }
  }


  /**
  * Returns whether or not this is a client socket.
  *
  */
  boolean getClientMode() {
    return record.getSessionState().isClient();
  }


  /**
	* Returns the input stream from which this socket can be read.
	* Returns null while the handshake is in progress.  After the
	* handshake, this stream may be used concurrently with the output
  * stream.
	*/
	public InputStream getInputStream()
    throws IOException
	{
    // Returns null rather than throwing while a handshake is running, renegotiation included.
    if (handshake.isInProgress()) {return null;}
    if (handshake.isPerformed()) {
      if (sslSocketV2 != null) {
        return sslSocketV2.getInputStream();
      }
      // Only an active record (status 1) gets the record stream; after a received close notify (2)
      // or a close (3) this throws.
      if (record != null && record.getStatus() == Record.OPENED) { // active
        synchronized (lockRecordIS) {
          // Created lazily under lockRecordIS so concurrent callers share a single
          // RecordInputStream.
          if (recordIS == null) { recordIS = new RecordInputStream(this); }
        }
        return recordIS;
      }
      else { throw new IOException("Streams of closed socket are not available"); }
    }
    else if (rawClient) {
      // Before any handshake, a raw socket hands out the TCP stream; an IOException is reported as
      // null, not thrown.
      try {
        return getRawInputStream();
      }
      catch (IOException ex) {
        return null;
      }
    }
    else if (sslSocketV2 != null) {
      return sslSocketV2.getInputStream();
    }
    else {
      // This path does not check the record status.
      synchronized (lockRecordIS) {
        if (recordIS == null) { recordIS = new RecordInputStream(this);}
      }
      return recordIS;
    }
	}


  /**
	* <P>Returns the output stream on which this socket can be written.
  * Returns null while the handshake is in progress.  After the
	* handshake, this stream may be used concurrently with the input stream.</P>
	*/
	public OutputStream getOutputStream() throws IOException {
    if (handshake.isInProgress()) {return null;}
    // The raw check comes before the V2 delegation here, the reverse of the order in
    // getInputStream().
    if (rawClient && !handshake.isPerformed()) {
      try {
        return getRawOutputStream();
      }
      catch (IOException ex) {
        return null;
      }
    }
    else if (sslSocketV2 != null) {
      return sslSocketV2.getOutputStream();
    }
    else if (record != null && record.getStatus() == Record.OPENED) { // active
      synchronized (lockRecordOS) {
        if (recordOS == null) { recordOS = new RecordOutputStream(this); }
      }
      return recordOS;
    }
    else { throw new IOException("Streams of closed socket are not available"); }
	}


  /**
	* Returns a copy of the current parameters of this socket.
	*/

  public SSLParams getParams()
  {
    // A clone, so changes made by the caller do not reach this socket.
    return (params != null) ? (SSLParams)params.clone() : null;
  }


  /**
  * Returns the port being connected to.
  *
  */
  public int getPort() {
    return this.port;
  }



  /**
  * Returns the input stream for the underlying socket to the SSL
  * server.  Can only be used on uninitialized sockets.
  *
  * @exception SSLException If the handshake has started.
  */
  public InputStream getRawInputStream() throws IOException {
    // Raw streams are only available before the handshake has started; afterwards this throws
    // SSLException.
    if (!handshake.isInProgress() && !handshake.isPerformed()) {
      return record.getIS();
    }
    else {throw new SSLException("getRawInputStream() cannot be invoked after the handshake has started");}
  }


  /**
  * Returns the output stream for the underlying socket to the SSL
  * server.  Can only be used on uninitialized sockets.
  *
  * @exception SSLException If the handshake has started.
  */
  public OutputStream getRawOutputStream() throws IOException {
    if (!handshake.isInProgress() && !handshake.isPerformed()) {
      return record.getOS();
    }
    else {throw new SSLException("getRawOutputStream() cannot be invoked after the handshake has started");}
  }


  /**
  * Returns the record of the protocol associated with this socket.
  */
  Record getRecord() {
    return record;
  }


  /**
  * Returns the certificate of the server.  Returns null while the
  * handshake is in progress.  Before the handshake, returns the server
  * certificate of the parameters.
  *
  * @return the server's certificate
  */

  public SSLCertificate getServerCert() {
    if (handshakeInProgress()) {return null;}
    if (handshakePerformed()) {
      if (sslSocketV2 != null) {
        return sslSocketV2.getServerCert();
      }
      return (record.getSessionState().isClient()) ?
        record.getSessionState().getPeerCert() :
        record.getSessionState().getCert();
    }
    else if (handshake != null && handshake.getHandshakeParams() != null) {
      return handshake.getHandshakeParams().getSSLParams().getServerCert();
    }
    else {
      return null;
    }
  }


  /**
  * Returns the server name to which we're connecting.
  *
  */
  public String getServerName() {
    return this.serverName;
  }


  /**
  * Returns a copy of the session parameters of this connection, or null
  * if the handshake has not been completed.
  *
  * @return SessionParams negotiated for this connection.
  */
  public SessionParams getSessionParams() {
    if (handshakeInProgress()) {return null;}
    if (handshakePerformed()) {
      if (sslSocketV2 != null) {
        return sslSocketV2.getSessionParams();
      }
      if (sessionParams != null) {
        // A clone, for the same reason as getParams().
        return (SessionParams)sessionParams.clone();
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }


  /**
	* Returns whether or not the handshake is currently in progress
	*
	* @return whether not the handshake is currently in progress
	*/
	public boolean handshakeInProgress() {
		return handshake.isInProgress();
	}


	/**
	* Returns whether or not the handshake is done.
	*
	* @return whether or not the handshake is done.
	*/
	public boolean handshakePerformed() {
		return handshake.isPerformed();
	}


  /** Pulls out the I/O streams from the superclass and installs
  * them in this class.
	*/
	void initialize() throws IOException {
		// Needed for sockets built with SSLSocket(SSLParams), whose Record has no streams; they,
		// and the peer's address and port, are taken from the connected superclass socket.
		record.setIS(super.getInputStream());
		record.setOS(super.getOutputStream());
		serverName = getInetAddress().getHostAddress();
		port = super.getPort();
	}


  void internalClose() throws IOException {
    // Secrets are erased before the streams and the TCP socket are closed. This path also runs on
    // abort, which skips the close notify.
    eraseRecordSecrets();
    if (recordIS != null) { recordIS.socketClose(); }
    if (recordOS != null) { recordOS.socketClose(); }
    super.close();
  }


  /**
  * <P>Performs the handshake over this channel.</P>
  *
  * <P>If a debug stream has been assigned to the SSLParams object
  * then an informational message is sent to the debug stream.</P>
  *
  * @exception IOException Upon failure to execute the handshake
  * successfully.  This exception instance will be one of several types.
  */
	public void performAcceptHandshake() throws IOException {
    // Only a completed handshake is rejected here; unlike performClientHandshake(), an in-progress
    // one is not checked.
    if (handshakePerformed()) {
      throw new IllegalStateException(
      "performAcceptHandshake() may only be invoked on uninitialized sockets");
    }
    try {
      handshake.startHandshake();
      if (sslSocketV2 == null) {
        sessionParams = record.getSessionParams();
      }
      handshake.erase();
    }
    catch (IOException e) {
      // On failure the socket is closed, sending a close notify if the output stream exists,
      // before the exception is rethrown.
      close();
      throw e;
    }
  }


  /**
  * <P>Performs the handshake over this channel.  Throws an
  * IllegalStateException if the handshake has already been performed
  * or is in progress.</P>
  *
  * <P>If a debug stream has been assigned to the SSLParams object
  * for this connection then an informational message is sent to the
  * debug stream.</P>
  *
  * @exception IOException Upon failure to execute the handshake
  * successfully.  This exception instance will be one of several types.
  */

	public void performClientHandshake() throws IOException {
    if (handshakePerformed() || handshakeInProgress()) {
      throw new IllegalStateException(
      "performAcceptHandshake() may only be invoked on uninitialized sockets");
    }
    try {
      handshake.startHandshake();
      if (sslSocketV2 == null) {
        sessionParams = record.getSessionParams();
      }
      handshake.erase();
    }
    catch (IOException e) {
      close();
      throw e;
    }
  }


	protected void performV2ClientHandshake(ClientHelloV2 clientHello,
      ServerHelloV2 sh, SessionParams sp) throws IOException {
    throw new IllegalStateException(
      "This method may not be called on the SSLSocket class.");
	}


	protected void performV2ServerHandshake(ClientHelloV2 clientHello)
    throws IOException {
    throw new IllegalStateException(
      "This method may not be called on the SSLSocket class.");
	}


  /**
	* Forces a renegotiation to happen in the underlying streams, using the
	* current parameters of this socket.
  */

	public void renegotiate() throws IOException {

    if (sslSocketV2 != null) {
	    sslSocketV2.renegotiate();
      return;
    }
		if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Renegotiation beginning");
    }

		// The socket's input stream keeps the application data that arrives during the handshake.
		getInputStream();
		// Unlike renegotiate(SSLParams), this keeps the session ID and reinstalls the session
		// parameters for the current outgoing protocol version.
		record.getSessionState().setSessionParams(
          record.getSessionState().getSessionParams(
          record.getProtocolVersionOut()));

		// A fresh Handshake replaces the finished one, so handshakeInProgress() and
		// handshakePerformed() now report on the renegotiation.
		handshake = new Handshake(record, params, serverName, port,
      record.getSessionState().isClient(), sslCrypto, this );

		handshake.startRenegotiation(false, recordIS);
    sessionParams = record.getSessionParams();
    handshake.erase();

	}


  /**
	* Forces a renegotiation to happen in the underlying streams, using the
	* given parameters, which replace those of this socket.
  */

	public void renegotiate(SSLParams params) throws IOException {

    if (sslSocketV2 != null) {
	    sslSocketV2.renegotiate(params);
      return;
    }
    getInputStream();
    // The new params replace the old ones before the renegotiation runs, so they stay in place
    // even if it fails.
    this.params = params;

		/* Clears the session id and applies the new debug settings */
		record.getSessionState().setSessionID(null);
    record.getSessionState().setDebug(params.getDebug());
    record.getSessionState().setDebugOutputStream(params.getDebugOutputStream());

		if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Renegotiation beginning");
    }

		handshake = new Handshake(record, params, serverName, port,
      record.getSessionState().isClient(), sslCrypto, this );

		handshake.startRenegotiation(false, recordIS);

    sessionParams = record.getSessionParams();
    handshake.erase();

	}


	/**
  * Called for server sockets to allow them to begin a server-controlled
  * key renegotiation.  The handshake created will be a server handshake.
  */

  void renegotiateServer(Message handshakeMsg) throws IOException {
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Renegotiation beginning");
    }
    // Clears the session ID, as renegotiate(SSLParams) does.
    record.getSessionState().setSessionID(null);
    handshake = new Handshake(
		  record, params, serverName, port,
		  record.getSessionState().isClient(),  /* shouldn't be client */
		  sslCrypto, this);
		// The handshake message already received from the peer is handed to the new handshake
		// before renegotiation starts.
		handshake.setClientHello(handshakeMsg);
    handshake.startRenegotiation(true, recordIS);
    sessionParams = record.getSessionParams();
    handshake.erase();
  }


  /**
	* Sends a close notify alert, unless one has already been sent.
  */

  protected void sendCloseNotify() throws IOException {
    // The close notify is sent once the handshake has run, or the record output stream exists.
    if (record != null && (recordOS != null || handshake.isPerformed())) {
      if (!record.isCloseSent()) {
        // The flag is set before the send, so if sending throws, later calls still treat the close
        // notify as sent and do not try again.
        record.setCloseSent(true);
        record.send(new Alert(Alert.Level.WARNING, Alert.Error.CLOSE_NOTIFY));
        if (record.getSessionState().getDebug()) {
          record.getSessionState().debugln("Close notify sent");
        }
      }
    }
  }


  /**
   * Server counterpart of clientSwap, with the same plugin check, stream sharing and delegation,
   * and the V2 socket in server mode.
   */
  protected void serverSwap(ClientHelloV2 hello) throws IOException {
    SSLSocket s = null;
    if (!ssl2Supported) {
      throw new IOException("Unable to accept SSL2 connections"+
        " without the SSLava SSL2 plugin");
    }
    try {
      s = (SSLSocket)Class.forName("com.ixvetro.SSL.SSL2.SSLSocketV2").newInstance();
    }
    catch (Exception e) {
      e.printStackTrace();
	    throw new IOException("Unable to load SSL2 libraries: "+e.getMessage());
    }
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Constructing the SSL2 socket.");
    }
    s.constructV2Socket(record.getBufferedInputStream(), record.getOS(), params,
		  sslCrypto, false, serverName, getPort());
	  sslSocketV2 = s;
	  try {
      sslSocketV2.performV2ServerHandshake(hello);
    }
    catch (IOException x) {
      sslSocketV2.abort();
      throw x;
    }
  }


	/**
  * Switches this socket between client and server mode.  May only be
  * invoked before the handshake has started, otherwise throws an
  * IllegalStateException.
  */

	void setClientMode (boolean mode) {
		if (!handshakePerformed() && !handshakeInProgress()) {
			// Both the handshake parameters and the session state hold the mode. They are changed
			// together so getClientMode() and the handshake agree.
			handshake.getHandshakeParams().setClient(mode);
      record.getSessionState().setClient(mode);
		}
		else {
			throw new IllegalStateException(
      "setClientMode may only be invoked on uninitialized sockets");
		}
	}


	/**
  * Allows input and output streams to pretend they just read close_notify.
  */
	void setCloseNotifyReceived() {
		closeNotifyReceived = true;
	}


	/**
  * Replaces the parameters of this socket.  May only be invoked before
  * the handshake has started.
  */
	public void setParams (SSLParams params) {
		if (!handshakePerformed() && !handshakeInProgress()) {
      this.params = params;
      // Record and handshake are updated after this.params is replaced. An IOException from them
      // surfaces as IllegalStateException because this method declares no checked exception.
      try {
  		  record.setProtocolVersionOut(params.getProtocolVersion());
        record.getSessionState().setDebug(params.getDebug());
        record.getSessionState().setDebugOutputStream(params.getDebugOutputStream());
        handshake.getHandshakeParams().setParams(params);
      }
      catch (IOException ioex) {
        throw new IllegalStateException(ioex.toString());
      }
    }
    else {
      throw new IllegalStateException(
        "setParams may only be invoked on uninitialized sockets");
    }
	}


	/**
	* <P>Closes the underlying socket directly, bypassing the SSL close.</P>
	*/

	protected void superClose() throws IOException {
		// Skips the close notify, the secret erasure and the status change done by close().
		super.close();
	}


	/**
	* Returns whether or not the SSL2 plugin is available.
	*/
	protected static boolean supportsSSL2() {
    // Unsynchronized fast path once the result is cached; the first check goes through the
    // synchronized checkForSSL2Plugin.
    if (checkedForSSL2Plugin) {
      return ssl2Supported;
    }
    else {
      return checkForSSL2Plugin();
    }
  }


  /**
   * Set by checkForSSL2Plugin on the first successful load and reused afterwards.
   */
  static Class sslSocketV2Class;

}
