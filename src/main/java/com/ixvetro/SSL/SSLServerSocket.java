package com.ixvetro.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *
 * A server socket that accepts connections as SSLSockets configured
 * with this socket's SSLParams.
 *
 */
public class SSLServerSocket extends ServerSocket {
    private SSLParams params;

    /**
     *
     * A convenience method that creates an 'empty' SSLParams
     * object to be used for this SSLServerSocket.  This constructor
     * allows users to construct an SSLServerSocket identical to
     * java.net.ServerSocket.
     *
     */
    public SSLServerSocket(int port) throws IOException {
	this(port, new SSLParams());
    }

    /**
     *
     * A convenience method that creates an 'empty' SSLParams
     * object to be used for this SSLServerSocket.  This constructor
     * allows users to construct an SSLServerSocket identical to
     * java.net.ServerSocket.
     *
     */
    public SSLServerSocket(int port, int backLog) throws IOException {
	this(port, backLog, new SSLParams());
    }

    public SSLServerSocket(int port, int backLog, SSLParams params)
	throws IOException {
	super(port, backLog);
	this.params = params;
        initialize();
    }

    /**
     *
     * A convenience method that creates an 'empty' SSLParams
     * object to be used for this SSLServerSocket.  This constructor
     * allows users to construct an SSLServerSocket identical to
     * java.net.ServerSocket.
     *
     */
    public SSLServerSocket(int port, int backLog, InetAddress localAddr)
	throws IOException {
	this(port, backLog, localAddr, new SSLParams());
    }

    public SSLServerSocket(int port, int backLog, InetAddress localAddr,
			   SSLParams params) throws IOException {
	super(port, backLog, localAddr);
	this.params = params;
        initialize();
    }

    public SSLServerSocket(int port, SSLParams params) throws IOException {
	super(port);
	this.params = params;
        initialize();
    }
    
    /**
     *
     * Accepts a connection and performs the SSL handshake with the
     * connecting client.
     *
     * @see #acceptNoHandshake()
     */
    public Socket accept() throws IOException {
	SSLSocket s = (SSLSocket)acceptNoHandshake();
	s.performAcceptHandshake();
	return s;
    }

    /**
     *
     * acceptNoHandshake() accepts a connection into a new SSLSocket
     * and initializes it, without performing the handshake.
     *
     * @see #accept
     */
    public Socket acceptNoHandshake() throws IOException {
	SSLSocket s = new SSLSocket(params);
	implAccept(s);
	s.initialize();
	if (s.getRecord().getSessionState().getDebug()) {
	    s.getRecord().getSessionState().debugln(
		"Connection from "+s.getInetAddress().getHostName());
	}
	return s;
    }

    /**
     *
     * Requires a server session cache to be set, either explicitly
     * or by SSLParams.setResumableSessions(true).
     *
     * @see SSLParams#setResumableSessions(boolean)
     * @see SSLParams#setServerSessionCache(ServerSessionCache)
     */
    public void clearServerSessionCache() {
	params.getServerSessionCache().clearServerSessionCache();
    }

    public ServerSessionCache getServerSessionCache() {
	return params.getServerSessionCache();
    }

    private void initialize() throws IOException {
        if (params.getResumableSessions()) {
	    if (params.getServerSessionCache() == null) {
		// clone params:
		params = (SSLParams)params.clone();
		params.setServerSessionCache(new HashtableSessionCache());
	    }
        }
    }
}
