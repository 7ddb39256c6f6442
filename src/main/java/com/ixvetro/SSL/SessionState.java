package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;

/**
 * Represents the state of an SSL session. This class includes the
 * MAC and encryption parameters and compression method.
 */
public final class SessionState {
    
    /**
     * The SessionID for this session.
     */
    private SessionID sessionID;
    
    /**
     * This side's X509 certificate.
     */
    private SSLCertificate cert;
    
    /**
     * The peer's X509 certificate.
     */
    private SSLCertificate peerCert;
    
    /**
     * Whether we're an SSL client.
     */
    private boolean client;
    
    /**
     * The current cipher spec.
     */
    private CipherSpec currentCS;
    
    /**
     * The cipher spec to be current pending a ChangeCipherSpec
     * message.
     */
    private CipherSpec pendingCS;
    
    /**
     * The current compression method.
     */
    private Compression compressionMethod;
    
    /**
     * The master secret agreed upon for this session.
     */
    private SymmetricKey masterSecret;
    
    /**
     * Is this session resumable ?
     */
    private boolean resumable;
    
    /**
     * The reference to SSLCrypto.
     */
    private SSLCrypto sslCrypto;
    
    /**
     * For debugging output.
     */
    private boolean debug = false;
    /**
     * Wraps the stream with autoflush on, so each println reaches the stream at once.
     */
    private java.io.PrintWriter debugOut;
    
    /**
     * The reference to SSLCrypto is used later when
     * setting session parameters.
     */
    public SessionState(boolean client, SSLCrypto sslCrypto,
            boolean debug, java.io.OutputStream debugOut)
    throws java.io.IOException {
        // currentCS and pendingCS both start as new specs on sslCrypto, and compression starts as
        // NULL.
        this.client = client;
        this.sslCrypto = sslCrypto;
        this.compressionMethod = Compression.NULL;
        currentCS = new CipherSpec(sslCrypto);
        pendingCS = new CipherSpec(sslCrypto);
        this.debugOut = new java.io.PrintWriter(debugOut, true);
        this.debug = debug;
    }
    
    /**
     * Writes whether or not debug is set.
     */
    public void debug(String m) {
        debugOut.print(m);
    }
    
    public void debugln(String m) {
        debugOut.println(m);
    }
    
    /**
     * Erase sensitive data.
     */
    public void erase() {
        // Each part is erased only if present, so this is safe to call before any session is set.
        if (sessionID != null)
            sessionID.erase();
        if (currentCS != null)
            currentCS.erase();
        if (pendingCS != null)
            pendingCS.erase();
        if (masterSecret != null)
            masterSecret.erase();
    }
    
    /**
     * Return this side's X509 certificate.
     */
    public SSLCertificate getCert() {
        return cert;
    }
    
    /**
     * Return the current compression method.
     */
    public Compression getCompressionMethod() {
        return compressionMethod;
    }
    
    /**
     * Return the current cipher spec.
     */
    public CipherSpec getCurrentCS() {
        return currentCS;
    }
    
    /**
     * Return debug status.
     */
    public boolean getDebug() {
        return debug;
    }
    
    /**
     * Return the master secret.
     */
    public SymmetricKey getMasterSecret() {
        return masterSecret;
    }
    
    /**
     * Return the peer's X509 certificate.
     */
    public SSLCertificate getPeerCert() {
        return peerCert;
    }
    
    /**
     * Return the pending cipher spec.
     */
    public CipherSpec getPendingCS() {
        return pendingCS;
    }
    
    /**
     * Return the SessionID.
     */
    public SessionID getSessionID() {
        return sessionID;
    }
    
    /**
     * Get the SessionParams to be stored. These can be used
     * later to resume the SSL session.
     */
    public SessionParams getSessionParams(ProtocolVersion protocolVersion) {
        // Stores the current cipher spec's suite, not the pending one. A null sessionID yields a
        // fresh ID in SessionParams, and protocolVersion must not be null.
        return new SessionParams(sessionID, protocolVersion, cert, peerCert,
                currentCS.getCipherSuite(), masterSecret);
    }
    
    /**
     * Return true if client, false otherwise.
     */
    public boolean isClient() {
        return client;
    }
    
    public boolean isResumable() {
        return resumable;
    }
    
    public void setCert(SSLCertificate cert) {
        this.cert = cert;
    }
    
    public void setClient(boolean client) {
        this.client = client;
    }
    
    public void setCompressionMethod(Compression compressionMethod) {
        this.compressionMethod = compressionMethod;
    }
    
    public void setCurrentCS(CipherSpec currentCS) {
        this.currentCS = currentCS;
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public void setDebugOutputStream(java.io.OutputStream debugOut) {
        this.debugOut = new java.io.PrintWriter(debugOut, true);
    }
    
    public void setMasterSecret(SymmetricKey masterSecret) {
        this.masterSecret = masterSecret;
    }
    
    public void setPeerCert(SSLCertificate peerCert) {
        this.peerCert = peerCert;
    }
    
    public void setPendingCS(CipherSpec pendingCS) {
        this.pendingCS = pendingCS;
    }
    
    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
    
    public void setSessionID(SessionID sessionID) {
        this.sessionID = sessionID;
    }
    
    /**
     * Attempt to resume sessions by setting the SessionParams.
     * The SessionID, certificates, pendingCS and master secret are set here.
     */
    public void setSessionParams(SessionParams sessionParams) throws java.io.IOException {
        
        // The old sessionID, pendingCS, and masterSecret will be replaced.
        if (sessionID != null)
            sessionID.erase();
        // Erase the old values while they are still reachable; after the assignments below they
        // can no longer be erased from here.
        if (pendingCS != null)
            pendingCS.erase();
        if (masterSecret != null)
            masterSecret.erase();
        
        // sessionID, peerCert, the cipher spec and the master secret are taken through getters
        // that return new or cloned objects, while cert is the same object the params hold.
        sessionID = sessionParams.getSessionID();
        cert = sessionParams.getCert();
        peerCert = sessionParams.getPeerCert();
        // Only the pending spec is rebuilt from the stored suite; currentCS stays in force until
        // it is replaced.
        pendingCS = new CipherSpec(sessionParams.getCipherSuite(),
                sessionParams.getProtocolVersion(), sslCrypto);
        compressionMethod = Compression.NULL;
        masterSecret = sessionParams.getMasterSecretKey();
        
    }
}
