package com.ixvetro.https;

/**
 * Objects of class HttpsRequest each hold the socket, locks, and other
 * parameters needed for HTTP requests to one server. This
 * class separates some of the socket data from HttpsURLConnection to
 * support pipelining.
 */
class HttpsRequest {
    /**
     * Used for both the server and the proxy port when either is given as -1, the value
     * java.net.URL reports when no port is present.
     */
    private static final int DEFAULT_PORT = 443;
    
    private String host;
    private int port;
    private String headers;
    private byte [] content;
    private com.ixvetro.SSL.SSLParams params;
    private com.ixvetro.SSL.SSLSocket socket;
    
    private String proxyHost;
    private int proxyPort;
    private String proxyReqHeaders;
    private int httpProxyVersionMinor;
    // This tracks if the SSL socket is an SSLTunneledSocket or an
    // SSLSocket
    private boolean usingProxy;
    /**
     * Only stored and returned here; nothing in this class changes it.
     */
    private boolean connAlive;
    
    private boolean doingPipeline;
    
    // Vector of HttpsURLConnections for pipelining.
    private java.util.Vector plRequests = new java.util.Vector();
    /**
     * Set by sendHeaders and cleared by sendBody; non-null only between the two.
     */
    private java.io.OutputStream sockOut;
    private boolean sentHeaders;
    /**
     * Two distinct lock objects, so sending and receiving can be guarded independently.
     */
    private final Object receivingLock = new Object();
    private final Object sendingLock = new Object();
    
    /**
     * Construct and establish an SSL socket.
     */
    public HttpsRequest(String host, int port,
            com.ixvetro.SSL.SSLParams params,
            int httpProxyVersionMinor,
            String proxyHost, int proxyPort, String proxyReqHeaders) throws java.io.IOException {
        this(host, port, params, httpProxyVersionMinor, proxyHost, proxyPort,
                proxyReqHeaders, true);
    }
    
    /** Construct and establish an SSL socket. Do not perform the SSL
     * handshake if the doHandshake parameter is false. */
    public HttpsRequest(String host, int port,
            com.ixvetro.SSL.SSLParams params,
            int httpProxyVersionMinor,
            String proxyHost, int proxyPort, String proxyReqHeaders, boolean doHandshake) throws java.io.IOException {
        this.host = host;
        this.port = port;
        if (this.port == -1) {
            this.port = DEFAULT_PORT;
        }
        this.params = params;
        if (this.params == null) {
            this.params = new com.ixvetro.SSL.SSLParams();
        }
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        if (this.proxyPort == -1) {
            this.proxyPort = DEFAULT_PORT;
        }
        this.proxyReqHeaders = proxyReqHeaders;
        if (this.proxyReqHeaders == null) {
            // An absent header block becomes an empty string.
            this.proxyReqHeaders = "";
        }
        this.httpProxyVersionMinor = httpProxyVersionMinor;
        connect(doHandshake);
    }
    
    public void addPLRequest(HttpsURLConnection connection) {
        plRequests.addElement(connection);
    }
    
    public void close() {
        try {
            // The socket field is left set after close, so a later connect() returns without
            // reconnecting.
            if (socket != null)
                socket.close();
        } catch (java.io.IOException ex) {
            // The socket will not be reused; nothing more to do.
            return;
        }
    }
    
    /**
     * Establish an SSL connection, either through a proxy or directly,
     * according to whether or not a proxy is specified.
     */
    public void connect(boolean performHandshake) throws java.io.IOException {
        // Repeated calls keep the existing socket; performHandshake relies on this.
        if (socket != null) {
            // socket already established
            return;
        }
        if (proxyHost != null) {
            // Proxy -- use tunneling.
            socket = new com.ixvetro.SSL.SSLTunneledSocket(host, port,
                    proxyHost, proxyPort, proxyReqHeaders, params, false);
            // Set only on the proxy path and never cleared.
            usingProxy = true;
            ((com.ixvetro.SSL.SSLTunneledSocket)socket).setHttpProxyVersionMinor(httpProxyVersionMinor);
            ((com.ixvetro.SSL.SSLTunneledSocket)socket).connectToProxy(proxyReqHeaders);
            // The tunnel to the proxy is opened before the handshake, so the handshake runs
            // through it.
            if (performHandshake)
                socket.performClientHandshake();
        } else {
            // No proxy.
            socket = new com.ixvetro.SSL.SSLSocket(host, port, params, performHandshake);
        }
        
    }
    
    public String getHost() {
        return host;
    }
    
    public java.io.InputStream getInputStream() throws java.io.IOException {
        return socket.getInputStream();
    }
    
    public int getPLRequestCount() {
        return plRequests.size();
    }
    
    public int getPort() {
        return port;
    }
    
    public String getProxyHost() {
        return proxyHost;
    }
    
    public int getProxyPort() {
        return proxyPort;
    }
    
    public String getProxyReqHeaders() {
        return proxyReqHeaders;
    }
    
    public Object getReceivingLock() {
        return receivingLock;
    }
    
    public com.ixvetro.SSL.SSLParams getSSLParams() {
        return params;
    }
    
    public Object getSendingLock() {
        return sendingLock;
    }
    
    public int getSoTimeout() throws java.io.IOException {
        if (socket != null) {
            return socket.getSoTimeout();
        } else {
            // -1 and false mean no socket has been created yet.
            return -1;
        }
    }
    
    public com.ixvetro.SSL.SSLSocket getSocket() {
        return socket;
    }
    
    public boolean getTcpNoDelay() throws java.io.IOException {
        if (socket != null) {
            return socket.getTcpNoDelay();
        } else {
            return false;
        }
    }
    
    public int indexOfRequest(HttpsURLConnection connection) {
        return plRequests.indexOf(connection);
    }
    
    public boolean isConnAlive() {
        return connAlive;
    }
    
    public boolean isDoingPipeline() {
        return doingPipeline;
    }
    
    /**
     * Peform a handshake with a server if not done yet.
     */
    public void performHandshake() throws java.io.IOException {
        // Opens the socket without a handshake if needed, then handshakes only once.
        connect(false);
        if (!socket.handshakePerformed())
            socket.performClientHandshake();
    }
    
    public void removePLRequest(int index) {
        // Removal shifts every later request down by one index.
        plRequests.removeElementAt(index);
    }
    
    public void requestGetInputStream(int index) throws java.io.IOException {
        ((HttpsURLConnection)plRequests.elementAt(index)).getInputStream();
    }
    
    /**
     * Send the content following the headers. Write HTTP request body and flush.
     * Pre: the request body was set via setContent().
     */
    public void sendBody() throws java.io.IOException {
        // Requires sendHeaders to have run first.
        if (!sentHeaders) {
            throw new java.net.ProtocolException("HTTP headers not yet sent");
        }
        if (content != null) {
            sockOut.write(content);
        }
        sockOut.flush();
        // Reset so that the next request can be set and sent.
        headers = null;
        // Clearing these lets the next request call setHeaders and setContent again.
        content = null;
        sockOut = null;
        sentHeaders = false;
    }
    
    /**
     * Send the headers. Write HTTP request headers and flush if requested.
     * Pre: the request headers was set via setHeaders().
     */
    public void sendHeaders(boolean flush) throws java.io.IOException {
        if (sentHeaders) {
            throw new java.net.ProtocolException("HTTP headers already sent");
        }
        
        // headers must have been set; the conversion uses the platform default charset.
        byte [] headersBytes = headers.getBytes();
        int headersLen = headersBytes.length;
        int contentLen = (content != null ? content.length : 0);
        
        // Sized to hold the whole request up to 16384 bytes: 300 header bytes plus 1200 content
        // bytes give a 1500-byte buffer. A size of 0 (empty headers and no content) is rejected by
        // BufferedOutputStream.
        sockOut = new java.io.BufferedOutputStream(
                socket.getOutputStream(), Math.min(headersLen + contentLen, 16384));
        sockOut.write(headersBytes);
        if (flush) {
            sockOut.flush();
        }
        sentHeaders = true;
    }
    
    public void setConnAlive(boolean connAlive) {
        this.connAlive = connAlive;
    }
    
    public void setContent(byte [] content) {
        // Only sendBody clears content, so a second request cannot overwrite an unsent body;
        // setting null leaves the slot free.
        if (this.content != null) {
            throw new IllegalStateException("HTTP Request content already set.");
        }
        this.content = content;
    }
    
    public void setDoingPipeline(boolean doingPipeline) {
        this.doingPipeline = doingPipeline;
    }
    
    public void setHeaders(String headers) {
        if (this.headers != null) {
            throw new IllegalStateException("HTTP Request headers already set.");
        }
        this.headers = headers;
    }
    
    public void setSoTimeout(int timeout) throws java.io.IOException {
        // Negative timeouts are rejected even with no socket; with no socket a valid value is not
        // kept.
        if (timeout < 0) {
            throw new IllegalArgumentException("Illegal timeout value "+timeout);
        }
        if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }
    
    public void setTcpNoDelay(boolean noDelay) throws java.io.IOException {
        if (socket != null) {
            socket.setTcpNoDelay(noDelay);
        }
    }
    
    public boolean usingProxy() {
        return usingProxy;
    }
}
