package com.ixvetro.SSL;

import com.ixvetro.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
A <code>SSLTunneledSocket</code> allows for a HTTP proxy to be inserted between a client and a server.

@see SSLSocket
*/
public class SSLTunneledSocket extends SSLSocket {
    private int httpProxyVersionMinor = 1; // use HTTP 1.1 by default
    private String host;
    private int port;
    private String proxyHost;
    private int proxyPort;
    private String headerLines; // lines of headers to send with Connect

    private boolean connected = false;

    // response stuff
    private String respStatusLine;
    private String responseVersion;
    private int responseCode = -1;
    private String responseMsg;
    private Properties headersTable;
    private Vector headerFieldKeys; // canonical form

    /**
       Creates a <code>SSLTunneledSocket</code> for communicating with a server,
       through a HTTP proxy, using SSL with default SSL parameters.

       @param host the server hostname
       @param port the port on the server
       @param proxyHost the proxy hostname
       @param proxyPort the proxy port

       @exception UnknownHostException if no IP address for the host can be found, or if
       a scope_id was specified for a global IPv6 address.
       @exception IOException if an I/O error occurs when creating the socket.
    */
    public
    SSLTunneledSocket(String host, int port,
                      String proxyHost, int proxyPort) throws UnknownHostException, IOException {
        this(host, port, proxyHost, proxyPort, "", new SSLParams());
    }

    /**
       Creates a <code>SSLTunneledSocket</code> for communicating with a server,
       through a HTTP proxy, using SSL, setting the ciphersuites and the SSL version (SSL 2
       or SSL 3) to attempt.

       @param host the server hostname
       @param port the port on the server
       @param proxyHost the proxy hostname
       @param proxyPort the proxy port
       @param params the SSL parameters to use

       @exception UnknownHostException if no IP address for the host can be found, or if
       a scope_id was specified for a global IPv6 address.
       @exception IOException if an I/O error occurs when creating the socket.
    */
    public
    SSLTunneledSocket(String host, int port,
                      String proxyHost, int proxyPort,
                      SSLParams params) throws UnknownHostException, IOException {
        this(host, port, proxyHost, proxyPort, "", params);
    }

    /**
       Creates a <code>SSLTunneledSocket</code> for communicating with a server,
       through a HTTP proxy, using SSL, setting the ciphersuites and the SSL version (SSL 2
       or SSL 3) to attempt.

       @param host the server hostname
       @param port the port on the server
       @param proxyHost the proxy hostname
       @param proxyPort the proxy port
       @param params the SSL parameters to use
       @param connect if true, connect to proxy and host, otherwise socket setup but
       neither connection nor SSL handshake performed

       @exception UnknownHostException if no IP address for the host can be found, or if
       a scope_id was specified for a global IPv6 address.
       @exception IOException if an I/O error occurs when creating the socket.
    */
    public
    SSLTunneledSocket(String host, int port,
                      String proxyHost, int proxyPort,
                      SSLParams params,
                      boolean connect) throws UnknownHostException, IOException {
        this(host, port, proxyHost, proxyPort,
             "", params, connect);
    }

    /**
       Creates a <code>SSLTunneledSocket</code> for communicating with a server,
       through a HTTP proxy, using SSL with default SSL parameters.

       @param host the server hostname
       @param port the port on the server
       @param proxyHost the proxy hostname
       @param proxyPort the proxy port
       @param headerLines lines of headers to send with Connect (will be terminated
       with extra CRLF pair)

       @exception UnknownHostException if no IP address for the host can be found, or if
       a scope_id was specified for a global IPv6 address.
       @exception IOException if an I/O error occurs when creating the socket.
    */
    public
    SSLTunneledSocket(String host, int port,
                      String proxyHost, int proxyPort,
                      String headerLines) throws UnknownHostException, IOException {
        this(host, port, proxyHost, proxyPort,
             headerLines, new SSLParams());
    }

    /**
       Creates a <code>SSLTunneledSocket</code> for communicating with a server,
       through a HTTP proxy, using SSL, setting the ciphersuites and the SSL version (SSL 2
       or SSL 3) to attempt.

       @param host the server hostname
       @param port the port on the server
       @param proxyHost the proxy hostname
       @param proxyPort the proxy port
       @param headerLines lines of headers to send with Connect (will be terminated
       with extra CRLF pair)
       @param params the SSL parameters to use

       @exception UnknownHostException if no IP address for the host can be found, or if
       a scope_id was specified for a global IPv6 address.
       @exception IOException if an I/O error occurs when creating the socket.
    */
    public
    SSLTunneledSocket(String host, int port,
                      String proxyHost, int proxyPort,
                      String headerLines, SSLParams params) throws UnknownHostException, IOException {
        this(host, port, proxyHost, proxyPort, headerLines, params, true);
    }

    /**
       Creates a <code>SSLTunneledSocket</code> for communicating with a server,
       through a HTTP proxy, using SSL, setting the ciphersuites and the SSL version (SSL 2
       or SSL 3) to attempt.

       @param host the server hostname
       @param port the port on the server
       @param proxyHost the proxy hostname
       @param proxyPort the proxy port
       @param headerLines lines of headers to send with Connect (will be terminated
       with extra CRLF pair)
       @param params the SSL parameters to use
       @param connect if true, connect to proxy and host, otherwise socket setup but
       neither connection nor SSL handshake performed

       @exception UnknownHostException if no IP address for the host can be found, or if
       a scope_id was specified for a global IPv6 address.
       @exception IOException if an I/O error occurs when creating the socket.
    */
    public
    SSLTunneledSocket(String host, int port,
                      String proxyHost, int proxyPort,
                      String headerLines, SSLParams params, boolean connect)
        throws UnknownHostException, IOException {
        // the underlying socket goes to the proxy; the SSL handshake is done later
        super(proxyHost, proxyPort, params, false);

        this.host = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.headerLines = headerLines;

        if (connect) {
            // a refused tunnel closes the socket to the proxy; a failed handshake closes it itself
            try {
                connectToProxy(headerLines);
            } catch (IOException e) {
                close();
                throw e;
            }
            performClientHandshake();
        }
    }

    public void connectToProxy() throws IOException, ProtocolException {
        connectToProxy(headerLines);
    }

    public void connectToProxy(String headerLines) throws IOException, ProtocolException {
        if (!connected) {
            // send HTTP CONNECT request
            PrintStream out = new PrintStream(getRawOutputStream(), /* autoflush */true);
            String reqStr = "CONNECT " + host + ":" + port + " HTTP/1." + httpProxyVersionMinor + "\r\n" +
                headerLines +
                "\r\n";
            out.print(reqStr);
            out.flush();

            // pick up response
            readProxyResponse(getRawInputStream());

            if ((responseCode < 200) || (responseCode > 299)) {
                throw new ProtocolException("Proxy error '" + responseCode + " " + responseMsg + "'");
            }
        }
        connected = true;
    }

    /**
       Defaults to '1' i.e. HTTP 1.1.

       @return  the minor version number of the HTTP protocol to use
       when communicating with the HTTP proxy.
    */
    public int getHttpProxyVersionMinor() {
        return httpProxyVersionMinor;
    }

    /**
       @return the server's IP address as looked up from its hostname,
       or null if it cannot be resolved
    */
    public InetAddress getInetAddress() {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException uh) {
            return null;
        }
    }

    /**
       @return the remote (i.e. server) port number
    */
    public int getPort() {
        return port;
    }

    /**
       @param n index of header to return
       @return the value of the nth field from the proxy response's headers,
       and for n = 0, returns the entire response status line.
     */
    public String getProxyHeaderField(int n) {
        if (respStatusLine == null) {
            return null;
        }
        if (n == 0) {
            return respStatusLine;
        } else if (headersTable != null && n > 0 && n < headerFieldKeys.size()) {
            return headersTable.getProperty((String)headerFieldKeys.elementAt(n-1));
        } else {
            return null;
        }
    }

    /**
       Checks if a field called name exists in the proxy response headers, and if so returns the
       associated value.
       @param name name of field to get value of
       @return value of the name field, or null for no such field
    */
    public String getProxyHeaderField(String name) {
        if (headersTable != null) {
            return headersTable.getProperty(HttpUtils.toTitleCase(name));
        }
        return null;
    }

    /**
       @param n index of header to return
       @return the key for the nth field from the proxy response's headers,
       and for n = 0, returns null.
     */
    public String getProxyHeaderFieldKey(int n) {
        if (headerFieldKeys != null) {
            // zero n represents the status line, thus not what we want
            if (n > 0 && n <= headerFieldKeys.size()) {
                return (String)headerFieldKeys.elementAt(n - 1);
            }
        }
        return null;
    }

    public int getProxyResponseCode() {
        return responseCode;
    }

    /**
       @return the HTTP status message obtained by parsing the response status line
    */
    public String getProxyResponseMessage() {
        return responseMsg;
    }

    /**
       @return the HTTP version of the proxy response
    */
    public String getProxyResponseVersion() {
        return responseVersion;
    }

    /**
       @return the remote hostname
    */
    public String getServerName() {
        return host;
    }

    // implementing helper fns

    private void readProxyResponse(InputStream in) throws IOException {
        headersTable = new Properties();
        headerFieldKeys = new Vector();

        respStatusLine = HttpUtils.readCanonicalLine(in);
        if (respStatusLine == null) {
            throw new SSLException("Response from proxy missing");
        }

        StringTokenizer st = new StringTokenizer(respStatusLine);

        // response version
        if (st.hasMoreTokens()) {
            responseVersion = st.nextToken();

            if (!responseVersion.startsWith("HTTP/1.")) {
                throw new SSLException("Invalid response from proxy '" + respStatusLine + "'");
            }
        } else {
            throw new SSLException("Invalid response from proxy '" + respStatusLine + "'");
        }

        // response status code
        if (st.hasMoreTokens()) {
            String codeToken = st.nextToken();

            if (st.hasMoreTokens()) {
                // response status message
                responseMsg = st.nextToken();
                while (st.hasMoreTokens()) {
                    responseMsg = responseMsg + " " + st.nextToken();
                }
            }

            try {
                responseCode = Integer.parseInt(codeToken);
            } catch (NumberFormatException nfe) {
                throw new SSLException("Invalid response from proxy '" + respStatusLine + "'");
            }
        } else {
            throw new SSLException("Invalid response from proxy '" + respStatusLine + "'");
        }

        SSLUtils.parseHeaderStream(in, headersTable, headerFieldKeys);
        headerFieldKeys.addElement(null); // trailing null key entry
    }

    /**
       @param httpProxyVersion the minor version number of the HTTP protocol to use
       when communicating with the HTTP proxy - if this is done once connected then
       an <code>IllegalStateException</code> is thrown. Values other than 0 and 1
       throw an <code>IllegalArgumentException</code>.
    */
    public void setHttpProxyVersionMinor(int httpProxyVersion) {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        if (httpProxyVersion != 0 && httpProxyVersion != 1) {
            throw new IllegalArgumentException("Unsupported HTTP 1.x minor version, must be 0 or 1");
        }
        httpProxyVersionMinor = httpProxyVersion;
    }
}
