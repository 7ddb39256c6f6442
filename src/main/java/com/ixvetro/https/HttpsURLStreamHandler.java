/*
 * Turns URLs into HTTPS connections for java.net.URL. The constructors collect SSL parameters, an
 * optional proxy and a pipelining flag. openConnection then hands these to a new
 * HttpsURLConnection for each URL. A null proxy host means the connection is made directly.
 */
package com.ixvetro.https;

/**
 * The class HttpsURLStreamHandler handles client-side connections by
 * opening a connection to a URL and returning the appropriate
 * URLConnection, optionally through a proxy.
 */
public class HttpsURLStreamHandler extends java.net.URLStreamHandler {
    private com.ixvetro.SSL.SSLParams params;
    /**
     * Stays null unless a proxy constructor sets it; openConnection checks only this field to
     * decide whether to open a proxied connection.
     */
    private String proxyHost = null;
    private int proxyPort = -1;
    private boolean doPipelining = false;
    
    /**
     * Default constructor.
     */
    public HttpsURLStreamHandler() {
        // Chains through the boolean constructor, so a fresh SSLParams is created and no proxy is
        // set.
        this(false);
    }
    
    /**
     * The given params are kept as they are, null included, and passed to every connection this
     * handler opens.
     */
    public HttpsURLStreamHandler(com.ixvetro.SSL.SSLParams params) {
        this(params, false);
    }
    
    public HttpsURLStreamHandler(com.ixvetro.SSL.SSLParams params, String proxyHost, int proxyPort) {
        this(params, proxyHost, proxyPort, false);
    }
    
    public HttpsURLStreamHandler(com.ixvetro.SSL.SSLParams params, String proxyHost, int proxyPort,
            boolean doPipelining) {
        this.params = params;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.doPipelining = doPipelining;
    }
    
    /**
     * Leaves proxyHost null and proxyPort at -1 from the field initializers, so connections from
     * this handler go direct.
     */
    public HttpsURLStreamHandler(com.ixvetro.SSL.SSLParams params, boolean doPipelining) {
        this.params = params;
        this.doPipelining = doPipelining;
    }
    
    public HttpsURLStreamHandler(String proxyHost, int proxyPort) {
        this(proxyHost, proxyPort, false);
    }
    
    public HttpsURLStreamHandler(String proxyHost, int proxyPort,
            boolean doPipelining) {
        this(new com.ixvetro.SSL.SSLParams(), proxyHost, proxyPort, doPipelining);
    }
    
    public HttpsURLStreamHandler(boolean doPipelining) {
        this(new com.ixvetro.SSL.SSLParams(), doPipelining);
    }
    
    protected java.net.URLConnection openConnection(java.net.URL url)
    throws java.io.IOException {
        if (proxyHost != null) {
            return new HttpsURLConnection(url, params, proxyHost, proxyPort,
                    doPipelining);
        } else {
            return new HttpsURLConnection(url, params, doPipelining);
        }
    }
}
