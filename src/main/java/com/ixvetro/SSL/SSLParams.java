package com.ixvetro.SSL;

import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.X500Name;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SSLParams allows users of SSL to customize various aspects of the
 * SSL protocol operation. The SSLParams object is specified as an
 * optional parameter when constructing SSLSocket and SSLServerSocket.
 *
 * @see SSLSocket
 * @see SSLServerSocket
 */
public class SSLParams implements Cloneable {
	/* SSL 3.0 and TLS 1.0 cipher suites: */
	/**
	 * SSL cipherSuite value indicating no protection.
	 */
	public static final short SSL_NULL_WITH_NULL_NULL = 0x0000;
	/**
	 * SSL cipherSuite value indicating RSA + MD5.
	 */
	public static final short SSL_RSA_WITH_NULL_MD5 = 0x0001;
	/**
	 * SSL cipherSuite value indicating RSA + SHA.
	 */
        public static final short SSL_RSA_WITH_NULL_SHA = 0x0002;
	/**
	 * SSL cipherSuite value indicating partial RSA + RC4 exportable cipher.
	 */
	public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x0003;
	/**
	 * SSL cipherSuite value indicating RSA + RC4 + MD5.
	 */
	public static final short SSL_RSA_WITH_RC4_128_MD5 = 0x0004;
	/**
	 * SSL cipherSuite value indicating RSA + RC4 + SHA.
	 */
	public static final short SSL_RSA_WITH_RC4_128_SHA = 0x0005;
	/**
	 * SSL cipherSuite value indicating partial RSA + RC2 exportable cipher.
	 */
	public static final short SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = 0x0006;
	/**
	 * SSL cipherSuite value indicating partial RSA + DES exportable cipher.
	 */
	public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x0008;
	/**
	 * SSL cipherSuite value indicating RSA + DES + SHA.
	 */
	public static final short SSL_RSA_WITH_DES_CBC_SHA = 0x0009;
	/**
	 * SSL cipherSuite value indicating RSA + TRIPLE-DES + SHA.
	 */
	public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA = 0x000A;
	/**
	 * SSL cipherSuite value indicating partial DHE + DSS exportable cipher.
	 */
	public static final short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 0x0011;
	/**
	 * SSL cipherSuite value indicating DHE + DSS + DES + SHA.
	 */
	public static final short SSL_DHE_DSS_WITH_DES_CBC_SHA = 0x0012;
	/**
	 * SSL cipherSuite value indicating DHE + DSS + TRIPLE-DES + SHA.
	 */
	public static final short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x0013;
	/**
	 * SSL cipherSuite value indicating partial DHE + RSA exportable cipher.
	 */
	public static final short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 0x0014;
	/**
	 * SSL cipherSuite value indicating DHE + RSA + DES + SHA.
	 */
	public static final short SSL_DHE_RSA_WITH_DES_CBC_SHA = 0x0015;
	/**
	 * SSL cipherSuite value indicating DHE + RSA + TRIPLE-DES + SHA.
	 */
	public static final short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0x0016;
	/**
	 * SSL cipherSuite value indicating DH + anonymous exportable RC4
	 * cipher.
	 */
	public static final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 0x0017;
	/**
	 * SSL cipherSuite value indicating DH + anonymous RC4 cipher.
	 */
	public static final short SSL_DH_anon_WITH_RC4_128_MD5 = 0x0018;
	/**
	 * SSL cipherSuite value indicating DH + anonymous exportable DES
	 * cipher.
	 */
	public static final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 0x0019;
	/**
	 * SSL cipherSuite value indicating DH + anonymous DES + SHA cipher.
	 */
	public static final short SSL_DH_anon_WITH_DES_CBC_SHA = 0x001A;
	/**
	 * SSL cipherSuite value indicating DH + anonymous TRIPLE-DES + SHA
	 * cipher.
	 */
	public static final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 0x001B;
	/**
	 * TLS cipherSuite value indicating RSA + AES/Rijndael_128 + SHA.
	 */
	public static final short TLS_RSA_WITH_AES_128_CBC_SHA = 0x002F;
	/**
	 * TLS cipherSuite value indicating DSS + DHE + AES/Rijndael_128 + SHA.
	 */
	public static final short TLS_DHE_DSS_WITH_AES_128_CBC_SHA = 0x0032;
	/**
	 * TLS cipherSuite value indicating RSA + DHE + AES/Rijndael_128 + SHA.
	 */
	public static final short TLS_DHE_RSA_WITH_AES_128_CBC_SHA = 0x0033;
	/**
	 * TLS cipherSuite value indicating DH + anonymous +
	 * AES/Rijndael_128 + SHA.
	 */
	public static final short TLS_DH_anon_WITH_AES_128_CBC_SHA = 0x0034;
	/**
	 * TLS cipherSuite value indicating RSA + AES/Rijndael_256 + SHA.
	 */
	public static final short TLS_RSA_WITH_AES_256_CBC_SHA = 0x0035;
	/**
	 * TLS cipherSuite value indicating DSS + DHE + AES/Rijndael_256 + SHA.
	 */
	public static final short TLS_DHE_DSS_WITH_AES_256_CBC_SHA = 0x0038;
	/**
	 * TLS cipherSuite value indicating RSA + DHE + AES/Rijndael_256 + SHA.
	 */
	public static final short TLS_DHE_RSA_WITH_AES_256_CBC_SHA = 0x0039;
	/**
	 * TLS cipherSuite value indicating DH + anonymous +
	 * AES/Rijndael_256 + SHA.
	 */
	public static final short TLS_DH_anon_WITH_AES_256_CBC_SHA = 0x003A;

        public static final short TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA = 0x62;
        public static final short TLS_RSA_EXPORT1024_WITH_RC4_56_SHA = 0x64;
        public static final short TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = 0x63;
        public static final short TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = 0x65;
        public static final short TLS_DHE_DSS_WITH_RC4_128_SHA = 0x66;

	/* SSL 2.0 cipherKinds: */
	/**
	 * SSLv2 cipherKind value indicating RSA + RC4_128 + MD5.
	 */
	public static final int SSL2_CK_RC4_128_WITH_MD5 = 0x00010080;
	/**
	 * SSLv2 cipherKind value indicating partial RSA + RC4_128 exportable
	 * cipher.
	 */
	public static final int SSL2_CK_RC4_128_EXPORT40_WITH_MD5 =
	    0x00020080;
	/**
	 * SSLv2 cipherKind value indicating RSA + RC2_128_CBC + MD5.
	 */
	public static final int SSL2_CK_RC2_128_CBC_WITH_MD5 = 0x00030080;
	/**
	 * SSLv2 cipherKind value indicating partial RSA + RC2_128_CBC
	 * exportable cipher.
	 */
	public static final int SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5 =
	    0x00040080;
	/**
	 * SSLv2 cipherKind value indicating non-exportable
	 * RSA + DES_CBC + MD5.
	 */
	public static final int SSL2_CK_DES_64_CBC_WITH_MD5 = 0x00060040;
	/**
	 * SSLv2 cipherKind value indicating non-exportable
	 * RSA + DES_192_EDE3_CBC + MD5.
	 */
	public static final int SSL2_CK_DES_192_EDE3_CBC_WITH_MD5 = 0x000700C0;

	/* Extended cipher suites for Blowfish. */
	/**
	 * SSL cipherSuite value indicating RSA + Blowfish + MD5.
	 */
	public static final short SSL_RSA_WITH_BLOWFISH_CBC_MD5 = -0x00FF;
	/**
	 * SSL cipherSuite value indicating RSA + Blowfish + SHA.
	 */
	public static final short SSL_RSA_WITH_BLOWFISH_CBC_SHA = -0x00FE;
	/**
	 * SSL cipherSuite value indicating DSS + DHE + Blowfish + MD5.
	 */
	public static final short SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5 = -0x00FD;
	/**
	 * SSL cipherSuite value indicating DSS + DHE + Blowfish + SHA.
	 */
	public static final short SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA = -0x00FC;
	/**
	 * SSL cipherSuite value indicating RSA + DHE + Blowfish + MD5.
	 */
	public static final short SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5 = -0x00FB;
	/**
	 * SSL cipherSuite value indicating RSA + DHE + Blowfish + SHA.
	 */
	public static final short SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA = -0x00FA;
	/**
	 * SSL cipherSuite value indicating DH + anonymous Blowfish + MD5.
	 */
	public static final short SSL_DH_anon_WITH_BLOWFISH_CBC_MD5 = -0x00F9;
	/**
	 * SSL cipherSuite value indicating DH + anonymous Blowfish + SHA.
	 */
	public static final short SSL_DH_anon_WITH_BLOWFISH_CBC_SHA = -0x00F8;

	/* Values for CertificateRequest.certificate_types */
	public static final int rsa_sign = 1;
	public static final int dss_sign = 2;
	public static final int rsa_fixed_dh = 3;
	public static final int dss_fixed_dh = 4;
	public static final int rsa_ephemeral_dh = 5;
	public static final int dss_ephemeral_dh = 6;
 	public static final int fortezza_dms = 20;


	private boolean useV2Hello = true;
	private boolean requestClientCert;
	private boolean requireClientCert;

	private short[] clientCipherSuites = {
	    SSL_RSA_WITH_RC4_128_SHA,
	    SSL_RSA_WITH_RC4_128_MD5,
	    TLS_RSA_WITH_AES_256_CBC_SHA,
	    TLS_RSA_WITH_AES_128_CBC_SHA,
	    SSL_RSA_WITH_3DES_EDE_CBC_SHA,
	    SSL_RSA_WITH_DES_CBC_SHA,
	    TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
	    TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
	    SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
	    SSL_DHE_DSS_WITH_DES_CBC_SHA
	};

	private short[] serverCipherSuites = {
	    SSL_RSA_WITH_RC4_128_SHA,
	    SSL_RSA_WITH_RC4_128_MD5,
	    TLS_RSA_WITH_AES_256_CBC_SHA,
	    TLS_RSA_WITH_AES_128_CBC_SHA,
	    SSL_RSA_WITH_3DES_EDE_CBC_SHA,
	    SSL_RSA_WITH_DES_CBC_SHA,
	    TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,
	    TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA,
	    SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
	    SSL_RSA_EXPORT_WITH_RC4_40_MD5,
	    SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
	    TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
	    TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
	    SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
	    SSL_DHE_RSA_WITH_DES_CBC_SHA,
	    SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, 
	    TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
	    TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
	    SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
	    SSL_DHE_DSS_WITH_DES_CBC_SHA,
	    SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
	    TLS_DH_anon_WITH_AES_256_CBC_SHA,
	    TLS_DH_anon_WITH_AES_128_CBC_SHA,
	    SSL_DH_anon_WITH_RC4_128_MD5,
	    SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
	    SSL_DH_anon_WITH_DES_CBC_SHA,
	    SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA,
	    SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,

	};

	private int[] ssl2ClientCipherKinds = {
	    SSL2_CK_RC4_128_WITH_MD5,
	    SSL2_CK_RC4_128_EXPORT40_WITH_MD5,
	    SSL2_CK_RC2_128_CBC_WITH_MD5
	};

	private int[] ssl2ServerCipherKinds = {
	    SSL2_CK_RC4_128_WITH_MD5,
	    SSL2_CK_RC2_128_CBC_WITH_MD5,
	    SSL2_CK_RC4_128_EXPORT40_WITH_MD5
	};

	private SSLCertificate serverCert;
	private SSLCertificate serverCertDSA;
	private Vector clientCerts;
	private boolean requireAcceptableClientRootCAs;
	private SSLCertificateVerifier certVerifier =
	    new SSLCertificateVerifier();
	private X500Name[] clientRootCAs = new X500Name[0];
	private byte[] clientCertTypes = new byte[]{
	    (byte)rsa_sign,
	    (byte)dss_sign
	};
	private BigInteger dhModulus = new BigInteger(
	    "120643146720241146742674304125842117998143805514448411061865279" +
	    "761243058990649481072105630130828388727635875191903594522667236" +
	    "243814198374174583764874551505977117158828808948871254284977481" +
	    "256982921449561013872693509294426425418748315498252459326106907" +
	    "106292694972398318898182271154478282562159489207828934059");
	private BigInteger dhGenerator = BigInteger.valueOf(4);
	private static ClientSessionCache globalClientSessionCache =
	    new HashtableSessionCache();
	private ClientSessionCache clientSessionCache =
	    globalClientSessionCache;
	private ServerSessionCache serverSessionCache;
	private boolean resumableSessions;
	private SessionParams sessionParams;
	private RandomBitsSource rng;
	private RSAPrivateKey tempKey;
	private boolean use16ByteChallenge;
	private boolean use16ByteConnectionID;
	private boolean ssl2DESKeyCompatibility;
	private OutputStream debugOut = System.out;
	private boolean debug;
	private boolean allowSSL2 = false;
	private boolean allowTLS1;
	private boolean allowSSL3 = true;
	private boolean ignoreUnexpectedEOF;
	private boolean pmsCompatibility;
	private CertificateTrustPolicy trustPolicy;
	private boolean verifyHostName;
	private byte[][] rootCAFingerprints;

	public SSLParams() {
	}

	public void addClientCert(SSLCertificate cert) {
	    if (clientCerts == null) {
		clientCerts = new Vector();
	    }
	    clientCerts.addElement(cert);
	}

	public Object clone() {
	    try {
		return super.clone();
	    }
	    catch (CloneNotSupportedException exn) {
		throw new InternalError(exn.toString());
	    }
	}

	/**
	 *
	 * A convenience method which sets various parameters to favor
	 * compatibility with other SSL implementations.
	 *
	 * @see #setIgnoreUnexpectedEOF
	 * @see #setPMSCompatibility
	 * @see #setSSL2Use16ByteChallenge
	 * @see #setSSL2Use16ByteConnectionID
	 * @see #setSSL2DESKeyCompatibility
	 */
	public void configureForMaximumCompatibility() {
	    setIgnoreUnexpectedEOF(true);
	    setPMSCompatibility(true);
	    setSSL2Use16ByteChallenge(true);
	    setSSL2Use16ByteConnectionID(true);
	    setSSL2DESKeyCompatibility(true);
	}

	public boolean getAllowSSL2() {
	    return allowSSL2;
	}

	public boolean getAllowSSL3() {
	    return allowSSL3;
	}

	public boolean getAllowTLS1() {
	    return allowTLS1;
	}

	public SSLCertificateVerifier getCertVerifier() {
	    return certVerifier;
	}
	
	public CertificateTrustPolicy getCertificateTrustPolicy() {
	    return trustPolicy;
	}

	public SSLCertificate getClientCert() {
	    return clientCerts != null ?
		(SSLCertificate)clientCerts.elementAt(0) : null;
	}

	public byte[] getClientCertTypes() {
	    return clientCertTypes;	
	}

	public Vector getClientCerts() {
	    return clientCerts;
	}

	public short[] getClientCipherSuites() {
	    return clientCipherSuites;
	}

	public X500Name[] getClientRootCAs() {
	    return clientRootCAs;
	}

	public ClientSessionCache getClientSessionCache() {
	    return clientSessionCache;
	}

	public BigInteger getDHGenerator() {
	    return dhGenerator;
	}

	public BigInteger getDHModulus() {
	    return dhModulus;
	}

	public boolean getDebug() {
	    return debug;
	}

	/**
	 *
	 * The debug OutputStream is where debugging information is written.
	 * The default is System.out.
	 *
	 * @see #setDebugOutputStream
	 * @see SessionState#getDebug
	 */
	public OutputStream getDebugOutputStream() {
	    return debugOut;
	}

	public static ClientSessionCache getGlobalClientSessionCache() {
	    return globalClientSessionCache;	
	}

	public boolean getIgnoreUnexpectedEOF() {
	    return ignoreUnexpectedEOF;
	}

	public boolean getPMSCompatibility() {
	    return pmsCompatibility;
	}

	ProtocolVersion getProtocolVersion() throws IOException {
	    return new ProtocolVersion(allowSSL2, allowSSL3, allowTLS1);
	}

	public RandomBitsSource getRNG() {
	    return rng;
	}

	public boolean getRequestClientCert() {
	    return requestClientCert;
	}

	public boolean getRequireAcceptableClientRootCAs() {
	    return requireAcceptableClientRootCAs;
	}

	public boolean getRequireClientCert() {
	    return requireClientCert;
	}

	public boolean getResumableSessions() {
	    return resumableSessions;
	}

	public byte[][] getRootCAFingerprints() {
	    return rootCAFingerprints;
	}

	public int[] getSSL2ClientCipherKinds() {
	    return ssl2ClientCipherKinds;
	}

	public boolean getSSL2DESKeyCompatibility() {
	    return ssl2DESKeyCompatibility;
	}

	public int[] getSSL2ServerCipherKinds() {
	    return ssl2ServerCipherKinds;
	}

	public boolean getSSL2Use16ByteChallenge() {
	    return use16ByteChallenge;
	}

	public boolean getSSL2Use16ByteConnectionID() {
	    return use16ByteConnectionID;
	}

	public SSLCertificate getServerCert() {
	    return serverCert;
	}

	public SSLCertificate getServerCertDSA() {
	    return serverCertDSA;
	}

	public short[] getServerCipherSuites() {
	    return serverCipherSuites;
	}

	public ServerSessionCache getServerSessionCache() {
	    return serverSessionCache;
	}

	/**
	 * Returns the server cache of the server session cache, which
	 * must be a HashtableSessionCache.
	 *
	 * @see #getServerSessionCache
	 */
	public Hashtable getSessionCache() {
	    if (getServerSessionCache() instanceof HashtableSessionCache) {
		return ((HashtableSessionCache)getServerSessionCache())
		    .getServerCache();
	    }
	    else {
		throw new IllegalStateException("serverSessionCache is not an instance of HashtableSessionCache");
	    }
	}
	
	public SessionParams getSessionParams() {
	    return sessionParams;
	}

	public RSAPrivateKey getTempKey() {
	    return tempKey;
	}

	public boolean getUseV2Hello() {
	    return useV2Hello;
	}

	public boolean getVerifyHostName() {
	    return verifyHostName;
	}

	/**
	 *
	 * SSLv2 is disabled by default.
	 *
	 */
	public void setAllowSSL2(boolean allowSSL2) {
	    this.allowSSL2 = allowSSL2;
	}

	/**
	 *
	 * SSLv3 is enabled by default. It can explicitly be disabled by
	 * setting this parameter to <i>false</i>.
	 *
	 */
	public void setAllowSSL3(boolean allowSSL3) {
	    this.allowSSL3 = allowSSL3;
	}

	/**
	 *
	 * TLS v1 is disabled by default. It can explicitly be enabled
	 * by setting this parameter to <i>true</i>.
	 */
	public void setAllowTLS1(boolean allowTLS1) {
	    this.allowTLS1 = allowTLS1;
	}

	/**
	 * @see SSLCertificateVerifier
	 */
	public void setCertVerifier(SSLCertificateVerifier certVerifier) {
	    this.certVerifier = certVerifier;
	}

	/**
	 * trustPolicy controls server-side and/or client-side X.509
	 * certificate verification.
	 *
	 * @see CertificateTrustPolicy
	 */
	public void setCertificateTrustPolicy(CertificateTrustPolicy trustPolicy) {
	    this.trustPolicy = trustPolicy;
	}

	/**
	 *
	 * Replaces the client certificates with the single given
	 * certificate. Multiple certificates may be specified by using
	 * {@link #setClientCerts setClientCerts()}.
	 *
	 * @see #setClientCerts
	 */
	public void setClientCert(SSLCertificate cert) {
	    clientCerts = new Vector();
	    clientCerts.addElement(cert);
	}

	/**
	 *
	 * Used to set the client certificate types in server's
	 * CertificateRequest.
	 *
	 */
	public void setClientCertTypes(byte[] types) {
	    clientCertTypes = types;
	}

	/**
	 *
	 * Multiple client certificates may be set for any one
	 * connection.
	 *
	 * @see #addClientCert
	 * @see #setClientCert
	 * @see #setClientCertTypes
	 */
	public void setClientCerts(Vector certs) {
	    this.clientCerts = certs;
	}

	/**
	 * @see #setServerCipherSuites
	 */
	public void setClientCipherSuites(short[] cipherSuites) {
	    clientCipherSuites = cipherSuites;
	}

	/**
	 * setClientRootCAs specifies a list of X500 distinguished names
	 * for certificate authorities ("root CA") whose certificates
	 * may appear in a certificate chain.
	 */
	public void setClientRootCAs(X500Name[] names) {
	    clientRootCAs = names;
	}

	public void setClientSessionCache(ClientSessionCache clientSessionCache) {
	    this.clientSessionCache = clientSessionCache;
	    setResumableSessions(true);
	}

	/**
	 * @see #getDHGenerator
	 */
	public void setDHGenerator(BigInteger generator) {
	    this.dhGenerator = generator;
	}

	public void setDHModulus(BigInteger modulus) {
	    this.dhModulus = modulus;
	}

	public void setDebug(boolean debug) {
	    this.debug = debug;
	}

	/**
	 *
	 * If <i>debugOut</i> is null, the default System.out is
	 * used.
	 *
	 * @see #getDebugOutputStream
	 * @see SessionState#getDebug
	 */
	public void setDebugOutputStream(OutputStream debugOut) {
	    if (debugOut == null) {
		this.debugOut = System.out;
	    }
	    else {
		this.debugOut = debugOut;
	    }
	}

	/**
	 * @see #setClientSessionCache
	 * @see #getGlobalClientSessionCache
	 */
	public static void setGlobalClientSessionCache(ClientSessionCache cache) {
	    globalClientSessionCache = cache;
	}

	/**
	 * Controls whether an unexpected EOF on the underlying stream
	 * is ignored.
	 */
	public void setIgnoreUnexpectedEOF(boolean ignoreUnexpectedEOF) {
	    this.ignoreUnexpectedEOF = ignoreUnexpectedEOF;
	}

	/**
	 * pmsCompatibility controls how major/minor version checks
	 * are done in SSLv3 client key exchange.
	 */
	public void setPMSCompatibility(boolean pmsCompatibility) {
	    this.pmsCompatibility = pmsCompatibility;
	}

	public void setRNG(RandomBitsSource rng) {
	    this.rng = rng;
	}

	/**
	 *
	 * If set to true (default is false), a CertificateRequest is
	 * sent by the server in the handshake.
	 */
	public void setRequestClientCert(boolean requestClientCert) {
	    this.requestClientCert = requestClientCert;
	}

	/**
	 * Only makes sense on the server side.
	 *
	 * @see #setClientRootCAs
	 */
	public void setRequireAcceptableClientRootCAs(boolean requireAcceptableClientRootCAs) {
	    this.requireAcceptableClientRootCAs = requireAcceptableClientRootCAs;
	}

	/**
	 *
	 * If set to true, the server will throw an exception if the client
	 * responds with an empty client certificate (no certs message).
	 * Setting it to true also turns on requestClientCert.
	 */
	public void setRequireClientCert(boolean requireClientCert) {
	    this.requireClientCert = requireClientCert;
	    if (this.requireClientCert) {
		this.requestClientCert = true;
	    }
	}

	/**
	 * When resumableSessions is set to true, a
	 * default server session cache is created, namely {@link
	 * com.ixvetro.SSL.HashtableSessionCache
	 * HashtableSessionCache}. Also see {@link
	 * com.ixvetro.SSL.SSLServerSocket#clearServerSessionCache
	 * SSLServerSocket.clearServerSessionCache()}.
	 *
	 * @see #setServerSessionCache
	 */
	public void setResumableSessions(boolean resumableSessions) {
	    this.resumableSessions = resumableSessions;
	}

        /**
         * rootCAFingerprints contains the subject fingerprints of
         * certificates to be checked against those in a chain
         * received from a peer.
         */
        public void setRootCAFingerprints(byte[][] rootCAFingerprints) {
            this.rootCAFingerprints = rootCAFingerprints;
        }

	/**
	 *
	 * Specifies a preference list of SSLv2 cipherKinds. Unknown
	 * cipherKinds are dropped from the list.
	 *
	 */
	public void setSSL2ClientCipherKinds(int[] ciphers) {
	    int n = 0;
	    for (int i = 0; i < ciphers.length; i++) {
		switch (ciphers[i]) {
		 case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5:
		 case SSL2_CK_DES_64_CBC_WITH_MD5:
		 case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:
		 case SSL2_CK_RC2_128_CBC_WITH_MD5:
		 case SSL2_CK_RC4_128_EXPORT40_WITH_MD5:
		 case SSL2_CK_RC4_128_WITH_MD5:
		    ++n;
		    break;
		}
	    }
	    if (n != ciphers.length) {
		ssl2ClientCipherKinds = new int[n];
		for (int i = 0, j = 0; i < ciphers.length; i++) {
		    switch (ciphers[i]) {
		     case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5:
		     case SSL2_CK_DES_64_CBC_WITH_MD5:
		     case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:
		     case SSL2_CK_RC2_128_CBC_WITH_MD5:
		     case SSL2_CK_RC4_128_EXPORT40_WITH_MD5:
		     case SSL2_CK_RC4_128_WITH_MD5:
			ssl2ClientCipherKinds[j++] = ciphers[i];
			break;
		    }
		}
	    }
	    else {
		ssl2ClientCipherKinds = ciphers;
	    }
	}

        /**
         *
         * Allows control of whether DES keys in SSLv2 have to be of
         * correct parity.
         *
         */
        public void setSSL2DESKeyCompatibility(boolean ssl2DESKeyCompatibility) {
            this.ssl2DESKeyCompatibility = ssl2DESKeyCompatibility;
        }

	/**
	 * @see #setSSL2ClientCipherKinds
	 */
	public void setSSL2ServerCipherKinds(int[] ciphers) {
	    int n = 0;
	    for (int i = 0; i < ciphers.length; i++) {
		switch (ciphers[i]) {
		 case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5:
		 case SSL2_CK_DES_64_CBC_WITH_MD5:
		 case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:
		 case SSL2_CK_RC2_128_CBC_WITH_MD5:
		 case SSL2_CK_RC4_128_EXPORT40_WITH_MD5:
		 case SSL2_CK_RC4_128_WITH_MD5:
		    ++n;
		    break;
		}
	    }
	    if (n != ciphers.length) {
		ssl2ServerCipherKinds = new int[n];
		for (int i = 0, j = 0; i < ciphers.length; i++) {
		    switch (ciphers[i]) {
		     case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5:
		     case SSL2_CK_DES_64_CBC_WITH_MD5:
		     case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:
		     case SSL2_CK_RC2_128_CBC_WITH_MD5:
		     case SSL2_CK_RC4_128_EXPORT40_WITH_MD5:
		     case SSL2_CK_RC4_128_WITH_MD5:
			ssl2ServerCipherKinds[j++] = ciphers[i];
			break;
		    }
		}
	    }
	    else {
		ssl2ServerCipherKinds = ciphers;
	    }
	}

	public void setSSL2Use16ByteChallenge(boolean set16ByteChallenge) {
	    this.use16ByteChallenge = set16ByteChallenge;
	}

	public void setSSL2Use16ByteConnectionID(boolean set16ByteConnectionID) {
	    this.use16ByteConnectionID = set16ByteConnectionID;
	}

	/**
	 *
	 * Also drops the server cipher suites that do not match the
	 * given certificate.
	 */
	public void setServerCert(SSLCertificate cert) {
	    serverCert = cert;
	    short[] oldSuites = serverCipherSuites;
	    int n = 0;
	    for (int i = 0; i < oldSuites.length; i++) {
	    	if (CipherSpec.matches(oldSuites[i], cert)) {
		    ++n;
		}
	    }
	    serverCipherSuites = new short[n];
	    for (int i = 0, j = 0; i < oldSuites.length; i++) {
	    	if (CipherSpec.matches(oldSuites[i], cert)) {
		    serverCipherSuites[j++] = oldSuites[i];
		}
	    }
	}

	/**
	 *
	 * Sets an RSA server certificate and a DSA server certificate.
	 *
	 * @see #setServerCert
	 */
	public void setServerCerts(SSLCertificate rsaCert,
	    SSLCertificate dsaCert) {
	    if (!rsaCert.getPublicKey().getAlgID().getOID().equals(
		    AlgID.rsaEncryption.getOID())) {
		throw new IllegalArgumentException("The first argument has to be an RSA certificate");
	    }
	    if (!dsaCert.getPublicKey().getAlgID().getOID().equals(
	    	    AlgID.dsaOld.getOID()) &&
	    	!dsaCert.getPublicKey().getAlgID().getOID().equals(
		    AlgID.dsa.getOID())) {
		throw new IllegalArgumentException("The second argument has to be a DSA certificate");
	    }
	    this.serverCert = rsaCert;
	    this.serverCertDSA = dsaCert;
	}

	/**
	 *
	 * A CipherSuite defines the cryptographic algorithms to use to
	 * create an end-to-end secure connection.
	 *
	 * @see #getServerCipherSuites
	 * @see #setClientCipherSuites
	 */
	public void setServerCipherSuites(short[] cipherSuites) {
	    serverCipherSuites = cipherSuites;
	}

	/**
	 * @see #setClientSessionCache
	 * @see #setSessionCache
	 * @see com.ixvetro.SSL.SSLServerSocket#clearServerSessionCache
	 */
	public void setServerSessionCache(ServerSessionCache cache) {
	    this.serverSessionCache = cache;
	    setResumableSessions(true);
	}

	/**
	 * Wraps the given Hashtable in a HashtableSessionCache and uses
	 * it as the server session cache.
	 *
	 * @see #setServerSessionCache
	 */
	public void setSessionCache(Hashtable cache) {
	    setServerSessionCache(new HashtableSessionCache(false, cache));
	}

	/**
	 * Also restricts the client cipher suites to the cipher suite
	 * of the given session parameters.
	 */
	public void setSessionParams(SessionParams params) {
	    this.sessionParams = params;
	    this.clientCipherSuites = new short[]{sessionParams.cipherSuite};
	}

	/**
	 *
	 * setTempKey specifies the key used for sessions which
	 * use RSA key exchange methods.
	 *
	 * @see #getTempKey
	 */
	public void setTempKey(RSAPrivateKey tempKey) {
	    this.tempKey = tempKey;
	}

	public void setUseV2Hello(boolean useV2Hello) {
	    this.useV2Hello = useV2Hello;
	}

	public void setVerifyHostName(boolean verifyHostName) {
	    this.verifyHostName = verifyHostName;
	}
}
