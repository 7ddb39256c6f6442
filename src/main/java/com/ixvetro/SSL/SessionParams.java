package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.Serializable;
import java.util.Date;

/**
 * An SSL session ID and other parameters. These
 * parameters can be used to later resume the
 * session.
 */
public class SessionParams implements Serializable, Cloneable {
    
    /**
     * The session ID.
     */
    final public SessionID sessionID;
    
    /**
     * The version of SSL.
     */
    final public ProtocolVersion protocolVersion;
    
    /**
     * This side's certificate.
     */
    private SSLCertificate cert;
    
    /**
     * The peer's certificate.
     */
    final public SSLCertificate peerCertificate;
    
    /**
     * The cipher suite ID.
     */
    final public short cipherSuite;
    
    /**
     * The cipher kind.
     */
    private int cipherKindV2;
    
    /**
     * The initialization data of an SSL 2.0 session.
     */
    private byte[] initializationDataV2;
    
    /**
     * The master secret associated with the session.
     */
    final public SymmetricKey masterSecret;
    
    /**
     * The time of the session's expiration.
     */
    private long timeExp;
    
    /**
     * The name of the server and port to which this session
     * connected.
     */
    private String serverNameAndPort;
    
    /**
     * Constructor for an SSL 2.0 session, identified by cipherKindV2 and its initialization data;
     * cipherSuite is fixed at 0. protocolVersion must not be null.
     */
    public SessionParams(SessionID sessionID, ProtocolVersion protocolVersion,
            SSLCertificate cert, SSLCertificate peerCertificate,
            int cipherKindV2, byte[] initializationDataV2,
            SymmetricKey masterSecret) {
        // A null sessionID is replaced by a fresh SessionID rather than kept as null.
        this.sessionID = (sessionID != null ?
            new SessionID(sessionID.getID()) : new SessionID());
        this.protocolVersion = new ProtocolVersion(
                protocolVersion.getMajor(),
                protocolVersion.getMinor());
        // cert is stored as given, while peerCertificate and masterSecret are cloned.
        this.cert = cert;
        this.peerCertificate = (peerCertificate != null ?
            (SSLCertificate)peerCertificate.clone() : null);
        this.cipherSuite = 0;
        // A null key becomes an empty key, so masterSecret is never null after construction and
        // the getters can dereference it.
        this.masterSecret = (masterSecret != null ?
            (SymmetricKey)masterSecret.clone() : new SymmetricKey(new byte[0]));
        this.cipherKindV2 = cipherKindV2;
        this.initializationDataV2 = (initializationDataV2 != null ?
            initializationDataV2.clone() : null);
    }
    
    /**
     * Constructor for an SSL 3.0-style session identified by cipherSuite; cipherKindV2 is fixed at
     * 0, which is what clone() uses to pick this form.
     */
    public SessionParams(SessionID sessionID, ProtocolVersion protocolVersion,
            SSLCertificate cert, SSLCertificate peerCertificate,
            short cipherSuite, SymmetricKey masterSecret) {
        this.sessionID = (sessionID != null ?
            new SessionID(sessionID.getID()) : new SessionID());
        this.protocolVersion = new ProtocolVersion(
                protocolVersion.getMajor(),
                protocolVersion.getMinor());
        this.cert = cert;
        this.peerCertificate = (peerCertificate != null ?
            (SSLCertificate)peerCertificate.clone() : null);
        this.cipherSuite = cipherSuite;
        this.masterSecret = (masterSecret != null ?
            (SymmetricKey)masterSecret.clone() : new SymmetricKey(new byte[0]));
        this.cipherKindV2 = 0;
    }
    
    /**
     * Returns a deep copy of these session parameters.
     */
    public Object clone() {
        // cipherKindV2 of 0 selects the cipher-suite constructor; any other value selects the SSL
        // 2.0 constructor, which requires initializationDataV2.
        if (cipherKindV2 == 0) {
            return new SessionParams(
                    new SessionID(sessionID.getID().clone()),
                    new ProtocolVersion(protocolVersion.getMajor(),
                            protocolVersion.getMinor()),
                    (cert != null ? (SSLCertificate)cert.clone() : null),
                    (peerCertificate != null ? (SSLCertificate)peerCertificate.clone() :
                        null),
                    cipherSuite,
                    (masterSecret != null ? (SymmetricKey)masterSecret.clone() :
                        new SymmetricKey(new byte[0])));
        } else {
            return new SessionParams(
                    new SessionID(sessionID.getID().clone()),
                    new ProtocolVersion(protocolVersion.getMajor(),
                            protocolVersion.getMinor()),
                    (cert != null ? (SSLCertificate)cert.clone() :
                        null),
                    (peerCertificate != null ? (SSLCertificate)peerCertificate.clone() :
                        null),
                    cipherKindV2,
                    (initializationDataV2 != null ? initializationDataV2.clone() : null),
                    (masterSecret != null ? (SymmetricKey)masterSecret.clone() : new SymmetricKey(new byte[0])));
        }
    }
    
    /**
     * Erase the secrets.
     */
    public void erase() {
        if (masterSecret != null)
            masterSecret.erase();
    }
    
    /**
     * Called when garbage collected.
     */
    public void finalize() {
        erase();
    }
    
    public SSLCertificate getCert() {
        return cert;
    }
    
    public int getCipherKindV2() {
        return cipherKindV2;
    }
    
    /**
     * Return the cipher suite ID.
     */
    public short getCipherSuite() {
        return cipherSuite;
    }
    
    public byte[] getInitializationDataV2() throws CloneNotSupportedException {
        return (initializationDataV2 != null ?
               initializationDataV2.clone() : null);
    }
    
    /**
     * Get the raw master secret bytes.
     * This method is not secure --- the caller should make sure no other objects
     * have access to the returned master secret !!!
     */
    public byte[] getMasterSecret() {
        return masterSecret.getBytes();
    }
    
    /**
     * Return the master secret.
     */
    public SymmetricKey getMasterSecretKey() {
        return (SymmetricKey)masterSecret.clone();
    }
    
    /**
     * Return a copy of the peer's certificate.
     */
    public SSLCertificate getPeerCert() {
        return (peerCertificate != null ? (SSLCertificate)peerCertificate.clone() : null);
    }
    
    /**
     * Return the protocol version.
     */
    public ProtocolVersion getProtocolVersion() {
        return new ProtocolVersion(protocolVersion.getMajor(),
                protocolVersion.getMinor());
    }
    
    /**
     * Returns the name of the server and port to which this
     * session connected.
     */
    String getServerNameAndPort() {
        return serverNameAndPort;
    }
    
    /**
     * Return a copy of the session ID.
     */
    public SessionID getSessionID() {
        return new SessionID(sessionID.getID());
    }
    
    /**
     * offset is in milliseconds, like Date.getTime(); an offset of 3600000 expires the session one
     * hour from now.
     */
    void setExpirationDate(long offset) {
        timeExp = (new Date()).getTime()+offset;
    }
    
    /**
     * Sets the name of the server and port to which this
     * session connected.
     */
    void setServerNameAndPort(String serverNameAndPort) {
        this.serverNameAndPort = serverNameAndPort;
    }
    
    /**
     * A readable representation of the session parameters.
     */
    public String toString() {
        StringBuffer strbuf = new StringBuffer("(SessionParams){");
        
        strbuf.append("sessionID={"+sessionID.toString()+"}, ");
        strbuf.append("protocolVersion={"+protocolVersion.toString()+"}, ");
        
        strbuf.append("masterSecret={"+masterSecret.toString()+"}, ");
        // Printed in hex: a suite of 0x0035 shows as "35".
        strbuf.append("cipherSuite="+Integer.toString(cipherSuite,16)+", ");
        strbuf.append("cipherKindV2="+cipherKindV2+", ");
        strbuf.append("initializationData={"+Utils.toHexString(initializationDataV2)+"}, ");
        strbuf.append("peerCertificate={"+peerCertificate+"}");
        strbuf.append("}");
        
        return strbuf.toString();
    }
    
    /**
     * Returns true while neither the session nor the peer's
     * certificate has expired.
     */
    boolean verifyExpiration() {
        // The end time is the earlier of timeExp and the peer chain's bottom certificate expiry;
        // without a peer chain only timeExp counts.
        long timeEnd = 0;
        if (peerCertificate != null &&
                peerCertificate.certificateList != null &&
                peerCertificate.certificateList.size() > 0) {
            timeEnd = (peerCertificate.getBottomCert()).
                    getNotAfterDate().getTime();
            timeEnd = (timeExp < timeEnd ? timeExp : timeEnd);
        } else {
            // If setExpirationDate was never called, timeExp is 0 and this method returns false.
            timeEnd = timeExp;
        }

        return (new Date()).getTime() < timeEnd;
    }
}
