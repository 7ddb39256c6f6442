/*
 * Supplies java.net.URL with stream handlers for the https scheme. The constructors fix SSL
 * parameters, an optional proxy and a pipelining flag. createURLStreamHandler builds a new
 * HttpsURLStreamHandler that carries them on each call. Every handler it returns holds the same
 * SSLParams reference rather than a copy.
 */
package com.ixvetro.https;

/**
 * HttpsURLStreamHandlerFactory creates stream handlers for https
 * requests. Each HttpsURLStreamHandler created is set up with the SSL
 * parameters, proxy settings and pipelining option that this factory
 * holds.
 */
public class HttpsURLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    private com.ixvetro.SSL.SSLParams params = null;
    private String proxyHost = null;
    private int proxyPort = -1;
    private boolean doPipelining = false;
    
    /**
     * Default constructor.
     */
    public HttpsURLStreamHandlerFactory() {
        // Ends in the (params, boolean) constructor with a new SSLParams, so proxyHost keeps its
        // null initializer and the handlers connect directly.
        this(false);
    }
    
    public HttpsURLStreamHandlerFactory(com.ixvetro.SSL.SSLParams params) {
        this(params, false);
    }
    
    public HttpsURLStreamHandlerFactory(com.ixvetro.SSL.SSLParams params,
            String proxyHost, int proxyPort) {
        this(params, proxyHost, proxyPort, false);
    }
    
    public HttpsURLStreamHandlerFactory(com.ixvetro.SSL.SSLParams params,
            String proxyHost, int proxyPort, boolean doPipelining) {
        this.params = params;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.doPipelining = doPipelining;
    }
    
    public HttpsURLStreamHandlerFactory(com.ixvetro.SSL.SSLParams params, boolean doPipelining) {
        this.params = params;
        this.doPipelining = doPipelining;
    }
    
    public HttpsURLStreamHandlerFactory(String proxyHost, int proxyPort) {
        this(proxyHost, proxyPort, false);
    }
    
    public HttpsURLStreamHandlerFactory(String proxyHost, int proxyPort,
            boolean doPipelining) {
        this(new com.ixvetro.SSL.SSLParams(), proxyHost, proxyPort, doPipelining);
    }
    
    public HttpsURLStreamHandlerFactory(boolean doPipelining) {
        this(new com.ixvetro.SSL.SSLParams(), doPipelining);
    }
    
    /**
     * Creates a URLStreamHandler for the HTTPS protocol; returns
     * null for any other protocol.
     */
    public java.net.URLStreamHandler createURLStreamHandler(String protocol) {
        // The match ignores case, so "HTTPS" or "Https" also get a handler.
        if (protocol.equalsIgnoreCase("https")) {
            // With a proxy host the four-argument handler constructor is used; otherwise the
            // two-argument one is used, which leaves the handler without a proxy.
            if (proxyHost != null) {
                return new HttpsURLStreamHandler(params, proxyHost, proxyPort, doPipelining);
            } else {
                return new HttpsURLStreamHandler(params, doPipelining);
            }
        } else {
            // Returning null tells java.net.URL that this factory does not handle the scheme, so
            // URL falls back to its own handler lookup.
            return null;
        }
    }
    
}
