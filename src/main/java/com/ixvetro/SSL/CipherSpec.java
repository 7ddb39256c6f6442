/*
 * Maps a numeric SSL/TLS cipher suite code to the settings a connection needs: the key exchange
 * kind, the server certificate kind, two key-material byte counts, and a pair of SSLCipher engines
 * for writing and reading. The constructor stores the crypto provider and then runs initialize.
 * Its switch fills every field for a known code, or throws an AlertException that carries a TLS 1
 * internal-error alert and an SSL 3 handshake-failure alert. The static matches method repeats the
 * suite-to-certificate mapping, so a certificate can be tested against a suite without building an
 * instance. The setters can later replace the engines, and erase clears the suite code and asks
 * the current engines to erase themselves.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;

import java.io.IOException;

/**
 * A predefined cipher suite.
 */
public final class CipherSpec {
   /*
    * The ciphersuite.
    */
  public static final short SSL_NULL_WITH_NULL_NULL = 0x0000;     
  /**
   * Each constant is the 16-bit code of one suite; initialize and matches switch on these exact
   * values, so a code not listed here is rejected by initialize and fails matches.
   */
  public static final short SSL_RSA_WITH_NULL_MD5 = 0x0001;     
  public static final short SSL_RSA_WITH_NULL_SHA = 0x0002;     
  public static final short SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x0003;
  public static final short SSL_RSA_WITH_RC4_128_MD5 = 0x0004;     
  public static final short SSL_RSA_WITH_RC4_128_SHA = 0x0005;     
  public static final short SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = 0x0006;
  public static final short SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x0008;
  public static final short SSL_RSA_WITH_DES_CBC_SHA = 0x0009;
  public static final short SSL_RSA_WITH_3DES_EDE_CBC_SHA = 0x000A;    
  public static final short SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 0x0011;
  public static final short SSL_DHE_DSS_WITH_DES_CBC_SHA = 0x0012;
  public static final short SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x0013;
  public static final short SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 0x0014;
  public static final short SSL_DHE_RSA_WITH_DES_CBC_SHA = 0x0015;
  public static final short SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0x0016;
  public static final short SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 0x0017;
  public static final short SSL_DH_anon_WITH_RC4_128_MD5 = 0x0018;
  public static final short SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 0x0019;
  public static final short SSL_DH_anon_WITH_DES_CBC_SHA = 0x001A;
  public static final short SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 0x001B;
  public static final short TLS_RSA_WITH_AES_128_CBC_SHA = 0x002F;
  public static final short TLS_DHE_DSS_WITH_AES_128_CBC_SHA = 0x0032;
  public static final short TLS_DHE_RSA_WITH_AES_128_CBC_SHA = 0x0033;
  public static final short TLS_DH_anon_WITH_AES_128_CBC_SHA = 0x0034;
  public static final short TLS_RSA_WITH_AES_256_CBC_SHA = 0x0035;
  public static final short TLS_DHE_DSS_WITH_AES_256_CBC_SHA = 0x0038;
  public static final short TLS_DHE_RSA_WITH_AES_256_CBC_SHA = 0x0039;
  public static final short TLS_DH_anon_WITH_AES_256_CBC_SHA = 0x003A;    
  public static final short TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA = 0x0062;    
  public static final short TLS_RSA_EXPORT1024_WITH_RC4_56_SHA = 0x0064;
  public static final short TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = 0x0063;
  public static final short TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = 0x0065;
  public static final short TLS_DHE_DSS_WITH_RC4_128_SHA = 0x0066;

  /**
   * Codes from 0xFF01 up do not fit a signed short, so the cast stores them as negatives; (short)
   * 0xFF01 is -255. Both switches cast their int argument to short first, so an int 65281 still
   * lands on this constant, and toString masks with 0xFFFF to print it back as ff01.
   */
  public static final short SSL_RSA_WITH_BLOWFISH_CBC_MD5 = (short) 0xFF01;    
  public static final short SSL_RSA_WITH_BLOWFISH_CBC_SHA = (short) 0xFF02;    
  public static final short SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5 = (short) 0xFF03;    
  public static final short SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA = (short) 0xFF04;    
  public static final short SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5 = (short) 0xFF05;    
  public static final short SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA = (short) 0xFF06;    
  public static final short SSL_DH_anon_WITH_BLOWFISH_CBC_MD5 = (short) 0xFF07;    
  public static final short SSL_DH_anon_WITH_BLOWFISH_CBC_SHA = (short) 0xFF08;

   /*
    * The kinds of server certificates.
    */
  public static final int ANON       = 0;
  /**
   * RSA and DH serve both as certificate kinds and, together with NULL, as key exchange kinds.
   * toString uses these values as array indexes, so they must stay small non-negative integers.
   */
  public static final int RSA        = 1;
  public static final int DH         = 2;
  /**
   * initialize only ever sets serverCertType to ANON, RSA or DSA; DH appears as a certificate kind
   * only in the name table in toString.
   */
  public static final int DSA        = 3;

   /*
    * The kinds of key exchanges.
    */
  public static final int NULL       = 0;

   /*
    * The particular ciphersuite specified.
    */
  private short cipherSuite;

   /*
    * Encapsulated cipher engines & related information.
    */
  private SSLCipher writeCipher;
  /**
   * Both engines are built by initialize with identical arguments and can be swapped later through
   * the setters.
   */
  private SSLCipher readCipher;
  /**
   * Holds NULL, RSA or DH, as chosen by initialize.
   */
  private int keyExchange;
  private int serverCertType;
  /**
   * For non-export suites keyMaterial equals expKeyMaterial. Where the constant name contains
   * EXPORT, keyMaterial is smaller: 5 and 16 for the 40-bit RC4 and RC2 suites, 5 and 8 for the
   * 40-bit DES suites, 7 and 8 for RC4_56.
   */
  private int keyMaterial;
  private int expKeyMaterial;
  /**
   * The provider passed to every SSLCipher.getInstance call; it must be set before initialize
   * runs.
   */
  private SSLCrypto sslCrypto;

  /**
   * Create a cipher suite.  (Basically, create some read/write cipher
   * engines.)
   *
   * @param cs            the ciphersuite being requested.
   * @param version       the protocol version, to distinguish
   *                      between SSL and TLS AlgorithmId objects
   * @param sslCrypto     the crypto provider used by the cipher engines
   *
   * @exception IOException  an AlertException if the ciphersuite is not
   *                      recognized.
   */
  public CipherSpec(int cs, ProtocolVersion version, SSLCrypto sslCrypto)
	    throws IOException {
    // Assigned before initialize because initialize hands sslCrypto to each engine it creates.
    this.sslCrypto = sslCrypto;
    // Either fills every remaining field or throws, so construction fails outright on an unknown
    // code.
    initialize(cs, version);
  }

  /**
   * Builds the null suite 0x0000 under protocol version 3.0. initialize gives it key exchange
   * NULL, certificate kind ANON, zero key material, and engines created with a null algorithm.
   */
  public CipherSpec(SSLCrypto sslCrypto) throws IOException {
    // just like the constructor, but with a default ciphersuite
    // and a default protocol version to use
    this(SSL_NULL_WITH_NULL_NULL, new ProtocolVersion(3, 0), sslCrypto);
  }

  /**
   * Only the suite code is reset to 0; keyExchange, serverCertType and both key-material counts
   * keep their values, so later getters still report the old suite's settings.
   */
  public void erase() {
    cipherSuite = 0;
    
    // set the ciphers to erase themselves
    if (writeCipher != null) writeCipher.erase();
    // Each engine is checked separately, so a null write engine does not stop the read engine from
    // being erased.
    if (readCipher != null) readCipher.erase();
  }
  

  /**
   * Retrieve the cipher suite number associated with this
   * cipher suite.
   *
   * @return the cipher suite number.
   */
  public final short getCipherSuite() {
      // Returned as a short, so codes above 0x7FFF come back negative (0xFF01 reads as -255); mask
      // with 0xFFFF before comparing with an unsigned value.
      return cipherSuite;
  }

  /**
   * Get the number of bytes of keying material after an export operation.
   *
   * @return an integer.
   */
  public final int getExpKeyMaterial() {
      // For suite 0x0003 this returns 16 while getKeyMaterial returns 5; for any non-export suite
      // the two are the same.
      return expKeyMaterial;
  }

  /**
   * What key exchange is used in this ciphersuite?
   *
   * @return the key exchange: NULL, RSA or DH.
   */
  public final int getKeyExchange() {
      return keyExchange;
  }

  /**
   * Get the number of bytes of keying material for this ciphersuite.
   *
   * @return an integer.
   */
  public final int getKeyMaterial() {
      return keyMaterial;
  }

  /**
   * Retrieve the engine used for reading data.
   *
   * @return an SSLCipher object.
   */
  public final SSLCipher getReadCipher() {
      // Returns whatever the last setReadCipher stored, or else the engine initialize created.
      return readCipher;
  }

  /**
   * What kind of server certificate does this cipher suite require?
   *
   * @return the kind of server certificate: ANON, RSA or DSA.
   */
  public final int getServerCertType() {
      // For the same suite code this agrees with the certificate kind that matches checks against.
      return serverCertType;
  }

  /**
   * Retrieve the engine used for writing data.
   *
   * @return an SSLCipher object.
   */
  public final SSLCipher getWriteCipher() {
      // Returns whatever the last setWriteCipher stored, or else the engine initialize created.
      return writeCipher;
  }

  /**
   * Takes the code as an int but keeps only its low 16 bits through the short cast. For example,
   * 0x10004 is recorded and handled as 0x0004.
   */
  private void initialize(int cipherSuite, ProtocolVersion version)
	  throws IOException {
      /*
       * Record the cipher suite we get.
       */
      this.cipherSuite = (short)cipherSuite;
      
      /*
       * Establish what cipher engines we need to get.
       */
      try {
	  // The case order is not numeric, which does not affect the switch. Across cases, the second
	  // and third getInstance arguments are true and 64 for the null suite and names containing
	  // EXPORT, true and 128 for EXPORT1024 names, and false and 0 otherwise. The fourth is 0 for
	  // the null suite and RC4, 8 for DES, 3DES, RC2 and Blowfish, and 16 for AES.
	  switch (this.cipherSuite) {
	  case SSL_NULL_WITH_NULL_NULL:                  // 0x0000
	      keyExchange = NULL;
	      serverCertType = ANON;
	      keyMaterial = 0;
	      expKeyMaterial = 0;
	      // The fifth getInstance argument is 0 here, 1 wherever the constant name ends in MD5,
	      // and 2 wherever it ends in SHA.
	      writeCipher = SSLCipher.getInstance(null, true, 64, 0, 0, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(null, true, 64, 0, 0, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_NULL_MD5:                    // 0x0001
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 0;
	      expKeyMaterial = 0;
	      // Same null algorithm and zero key material as the null suite, but the export flag is
	      // false and the width argument is 0.
	      writeCipher = SSLCipher.getInstance(null, false, 0, 0, 1, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(null, false, 0, 0, 1, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_NULL_SHA:                    // 0x0002
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 0;
	      expKeyMaterial = 0;
	      writeCipher = SSLCipher.getInstance(null, false, 0, 0, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(null, false, 0, 0, 2, version, sslCrypto);
	      break;
	  case SSL_RSA_EXPORT_WITH_RC4_40_MD5:           // 0x0003
	      keyExchange = RSA;
	      serverCertType = RSA;
	      // Export RC4 with 5 key bytes, which is 40 bits, against an export count of 16 bytes.
	      keyMaterial = 5;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_RC4_128_MD5:                 // 0x0004
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_RC4_128_SHA:                 // 0x0005
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, version, sslCrypto);
	      break;
	  case SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5:       // 0x0006
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 5;
	      expKeyMaterial = 16;
	      // Same counts as the RC4 export case, but the fourth argument is 8 instead of 0.
	      writeCipher = SSLCipher.getInstance(AlgID.RC2_CBC, true, 64, 8, 1, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC2_CBC, true, 64, 8, 1, version, sslCrypto);
	      break;
	  case SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA:       // 0x0008
	      keyExchange = RSA;
	      serverCertType = RSA;
	      // The 40-bit DES export suites pair 5 key bytes with an export count of 8.
	      keyMaterial = 5;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_DES_CBC_SHA:                 // 0x0009
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 8;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_3DES_EDE_CBC_SHA:            // 0x000A
	      keyExchange = RSA;
	      serverCertType = RSA;
	      // The three-key DES suites use 24 bytes for both counts.
	      keyMaterial = 24;
	      expKeyMaterial = 24;
	      writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA:    // 0x0011
	      // DHE_DSS suites use DH key exchange with a DSA certificate kind, which matches checks
	      // against a DSA public key.
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 5;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_DSS_WITH_DES_CBC_SHA:             // 0x0012
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 8;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA:        // 0x0013
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 24;
	      expKeyMaterial = 24;
	      writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA:    // 0x0014
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 5;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_RSA_WITH_DES_CBC_SHA:             // 0x0015
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 8;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA:        // 0x0016
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 24;
	      expKeyMaterial = 24;
	      writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DH_anon_EXPORT_WITH_RC4_40_MD5:      // 0x0017
	      // The anonymous DH suites set ANON, so matches accepts them with any certificate,
	      // including none.
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 5;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, version, sslCrypto);
	      break;
	  case SSL_DH_anon_WITH_RC4_128_MD5:             // 0x0018
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, version, sslCrypto);
	      break;
	  case SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA:   // 0x0019
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 5;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DH_anon_WITH_DES_CBC_SHA:             // 0x001A
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 8;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DH_anon_WITH_3DES_EDE_CBC_SHA:        // 0x001B
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 24;
	      expKeyMaterial = 24;
	      writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case TLS_RSA_WITH_AES_128_CBC_SHA:             // 0x002F
	      keyExchange = RSA;
	      serverCertType = RSA;
	      // The AES-128 suites use 16 key bytes and a fourth argument of 16, against 8 for the
	      // DES-family block ciphers.
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case TLS_DHE_DSS_WITH_AES_128_CBC_SHA:     // 0x0032
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case TLS_DHE_RSA_WITH_AES_128_CBC_SHA:      // 0x0033  
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case TLS_DH_anon_WITH_AES_128_CBC_SHA:      // 0x0034
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case TLS_RSA_WITH_AES_256_CBC_SHA:          // 0x0035
	      keyExchange = RSA;
	      serverCertType = RSA;
	      // The AES-256 suites double the key material to 32 bytes but keep the same fourth
	      // argument of 16.
	      keyMaterial = 32;
	      expKeyMaterial = 32;
	      writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;  
	  case TLS_DHE_DSS_WITH_AES_256_CBC_SHA:      // 0x0038
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 32;
	      expKeyMaterial = 32;
	      writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case TLS_DHE_RSA_WITH_AES_256_CBC_SHA:      // 0x0039         
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 32;
	      expKeyMaterial = 32;
	      writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case TLS_DH_anon_WITH_AES_256_CBC_SHA:      // 0x003A
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 32;
	      expKeyMaterial = 32;
	      writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, version, sslCrypto);
	      break;
	  case SSL_RSA_WITH_BLOWFISH_CBC_MD5:             // 0xFF01
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      // The fully qualified AlgID here is the same class as the import; every Blowfish suite
	      // uses 16 key bytes and a fourth argument of 8.
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version, sslCrypto);
		      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version, sslCrypto);
		      break;
	  case SSL_RSA_WITH_BLOWFISH_CBC_SHA:             // 0xFF02
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version,sslCrypto);
		      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version, sslCrypto);
		      break;
	  case SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5:         // 0xFF03
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version,sslCrypto);
	      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version, sslCrypto);
	      break;
	  case SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA:         // 0xFF04
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version,sslCrypto);
	      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5:         // 0xFF05
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version,sslCrypto);
	      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version, sslCrypto);
	      break;
	  case SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA:         // 0xFF06
	      keyExchange = DH;
	      serverCertType = RSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version,sslCrypto);
	      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version, sslCrypto);
	      break;
	  case SSL_DH_anon_WITH_BLOWFISH_CBC_MD5:         // 0xFF07
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version,sslCrypto);
	      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 1, version, sslCrypto);
	      break;
	  case SSL_DH_anon_WITH_BLOWFISH_CBC_SHA:         // 0xFF08
	      keyExchange = DH;
	      serverCertType = ANON;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version,sslCrypto);
	      readCipher = SSLCipher.getInstance(com.ixvetro.crypto.AlgID.BLOWFISH, false, 0, 8, 2, version, sslCrypto);
	      break;
	  // This suite and the EXPORT1024 suites come after the Blowfish cases instead of in numeric
	  // order; matches covers the same five codes.
	  case TLS_DHE_DSS_WITH_RC4_128_SHA: // 0x0066
	      keyExchange = DH;
	      serverCertType = DSA;
	      keyMaterial = 16;
	      expKeyMaterial = 16;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, version, sslCrypto);
	      break;
	  case TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA: // 0x0065
	      keyExchange = DH;
	      serverCertType = DSA;
	      // The RC4_56 export suites use 7 key bytes against an export count of 8, with 128
	      // instead of 64 as the third argument.
	      keyMaterial = 7;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, version, sslCrypto);
	      break;
	  case TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA: // 0x0063
	      keyExchange = DH;
	      serverCertType = DSA;
	      // keyMaterial and expKeyMaterial are both 8 here, yet the engine is still created with
	      // the export flag true and 128.
	      keyMaterial = 8;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, version, sslCrypto);
	      break;
	  case TLS_RSA_EXPORT1024_WITH_RC4_56_SHA: // 0x0064
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 7;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, version, sslCrypto);
	      break;
	  case TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA: // 0x0062
	      keyExchange = RSA;
	      serverCertType = RSA;
	      keyMaterial = 8;
	      expKeyMaterial = 8;
	      writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, version, sslCrypto);
	      readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, version, sslCrypto);
	      break;

	  // Any code without a case ends here, including unlisted values such as 0x0007. cipherSuite
	  // has already been recorded, but the throw leaves construction unfinished.
	  default:
	      AlertException e =
	      new AlertException("Ciphersuite unknown",
	          AlertException.TLS1,
	          new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
	      // addAlert attaches a second alert, keyed by SSL3, alongside the TLS1 internal-error
	      // alert given to the constructor.
	      e.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	      throw e;
	  }
      } catch (AlgorithmIdentifierException e) {
	  // An AlgorithmIdentifierException from any getInstance call is wrapped with the same alert
	  // pair and uses its toString as the message. Fields assigned before the failing call keep
	  // their values, but the exception still aborts the constructor.
	  AlertException se =
	      new AlertException(e.toString(),
	          AlertException.TLS1,
	          new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
	  se.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	  throw se;
      }
  }

    /**
     * Maps the suite to the certificate kind initialize would assign, then tests cert against it;
     * no instance is needed. Any new suite must be added both to this switch and to initialize, or
     * matches returns false for it.
     */
    public static boolean matches(int ciphersuite, SSLCertificate cert) {
	// check if this certificate works with the ciphersuite
	int keyType = -1;
	// The short cast mirrors initialize; an int 0xFF05 becomes -251 and matches
	// SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5.
	switch ((short) ciphersuite) {
	    case SSL_NULL_WITH_NULL_NULL: keyType = ANON; break;
	    case SSL_RSA_WITH_NULL_MD5: keyType = RSA; break;
	    case SSL_RSA_WITH_NULL_SHA: keyType = RSA; break;
	    case SSL_RSA_EXPORT_WITH_RC4_40_MD5: keyType = RSA; break;
	    case SSL_RSA_WITH_RC4_128_MD5: keyType = RSA; break;
	    case SSL_RSA_WITH_RC4_128_SHA: keyType = RSA; break;
	    case SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5: keyType = RSA; break;
	    case SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA: keyType = RSA; break;
	    case SSL_RSA_WITH_DES_CBC_SHA: keyType = RSA; break;
	    case SSL_RSA_WITH_3DES_EDE_CBC_SHA: keyType = RSA; break;
	    case SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA: keyType = DSA; break;
	    case SSL_DHE_DSS_WITH_DES_CBC_SHA: keyType = DSA; break;
	    case SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA: keyType = DSA; break;
	    case SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA: keyType = RSA; break;
	    case SSL_DHE_RSA_WITH_DES_CBC_SHA: keyType = RSA; break;
	    case SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA: keyType = RSA; break;
	    case SSL_DH_anon_EXPORT_WITH_RC4_40_MD5: keyType = ANON; break;
	    case SSL_DH_anon_WITH_RC4_128_MD5: keyType = ANON; break;
	    case SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA: keyType = ANON; break;
	    case SSL_DH_anon_WITH_DES_CBC_SHA: keyType = ANON; break;
	    case SSL_DH_anon_WITH_3DES_EDE_CBC_SHA: keyType = ANON; break;
	    case TLS_RSA_WITH_AES_128_CBC_SHA: keyType = RSA; break;
	    case TLS_DHE_DSS_WITH_AES_128_CBC_SHA: keyType = DSA; break;
	    case TLS_DHE_RSA_WITH_AES_128_CBC_SHA: keyType = RSA; break;
	    case TLS_DH_anon_WITH_AES_128_CBC_SHA: keyType = ANON; break;
	    case TLS_RSA_WITH_AES_256_CBC_SHA: keyType = RSA; break;
	    case TLS_DHE_DSS_WITH_AES_256_CBC_SHA: keyType = DSA; break;
	    case TLS_DHE_RSA_WITH_AES_256_CBC_SHA: keyType = RSA; break;
	    case TLS_DH_anon_WITH_AES_256_CBC_SHA: keyType = ANON; break;
	    case SSL_RSA_WITH_BLOWFISH_CBC_MD5: keyType = RSA; break;
	    case SSL_RSA_WITH_BLOWFISH_CBC_SHA: keyType = RSA; break;
	    case SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5: keyType = DSA; break;
	    case SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA: keyType = DSA; break;
	    case SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5: keyType = RSA; break;
	    case SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA: keyType = RSA; break;
	    case SSL_DH_anon_WITH_BLOWFISH_CBC_MD5: keyType = ANON; break;
	    case SSL_DH_anon_WITH_BLOWFISH_CBC_SHA: keyType = ANON; break;

	    case TLS_DHE_DSS_WITH_RC4_128_SHA: keyType = DSA; break;	    
	    case TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA: keyType = DSA; break;	    
	    case TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA: keyType = DSA; break;	    
	    case TLS_RSA_EXPORT1024_WITH_RC4_56_SHA: keyType = RSA; break;	    
	    case TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA: keyType = RSA; break;
	    // -1 matches none of ANON, RSA or DSA, so an unknown code falls through to the final
	    // return false.
	    default: keyType = -1; break;
	}
	// This check comes before any use of cert, so an anonymous suite returns true even when cert
	// is null.
	if (keyType == CipherSpec.ANON)  // no cert reqd
	    return true;
	if (keyType == CipherSpec.RSA) {
	    // The null and size checks come before getPublicKey, so an absent or empty chain returns
	    // false without reaching the key lookup.
	    if (cert == null || cert.certificateList.size() <= 0)
		return false;
	    // verify that AlgID is RSA
            if (cert.getPublicKey().getAlgID().getOID().equals(AlgID.rsaEncryption.getOID())) {
		// Compares OIDs rather than AlgID objects, so any identifier that carries the
		// rsaEncryption OID is accepted.
		return true;
            } else {
		return false;
            }
	}
	// Reached only for DHE_DSS suites, as every RSA-kind suite has already returned above.
	if (keyType == CipherSpec.DSA) {
	    // Same guard as the RSA branch: a missing or empty certificate list fails before the key
	    // is read.
	    if (cert == null || cert.certificateList.size() <= 0)
		return false;
	    // Either of two DSA identifiers is accepted, compared by OID, so a certificate using
	    // either form matches a DSS suite.
	    if (cert.getPublicKey().getAlgID().getOID().equals(AlgID.dsaOld.getOID())
		|| cert.getPublicKey().getAlgID().getOID().equals(AlgID.dsa.getOID()))
		return true;
	    else
		return false;
	}

	// Reached only with keyType -1, since the ANON, RSA and DSA branches each return.
	return false;  // unknown ciphersuite
    }

  /**
   * Define the cipher engine used for reading data.
   *
   * @param rc is the Cipher object to store.
   */
  public final void setReadCipher(SSLCipher rc) {
      // Replaces the reference without erasing the previous engine; a later erase reaches only the
      // engine stored here.
      readCipher = rc;
  }

  /**
   * Define the cipher engine used for writing data.
   *
   * @param wc is the Cipher object to store.
   */
  public final void setWriteCipher(SSLCipher wc) {
      // Like setReadCipher, this drops the old write engine without erasing it.
      writeCipher = wc;
  }
  
  /**
   * Builds a one-line summary of the suite code, both engines, both key-material counts and the
   * two kinds, by name.
   */
  public String toString () {
	  // Indexed by keyExchange, whose values from initialize are 0 to 2.
	  String[] key = {"NULL", "RSA", "DH" };
	  // Indexed by serverCertType, whose values from initialize are 0, 1 or 3; index 2 is never
	  // produced by initialize.
	  String[] cert = {"ANON", "RSA", "DH", "DSA"};
	  // The mask undoes sign extension: 0xFF01 stored as -255 becomes 65281 and prints as ff01.
	  // Small codes print without leading zeros, so 0x000A prints as 0xa.
	  return "cipherSuite = 0x"+Integer.toString(cipherSuite & 0xFFFF, 16)+", "+
	  	"writeCipher = " + writeCipher + ", "+
	  	"readCipher = " + readCipher + ", "+
	  	"keyMaterial = " + keyMaterial + ", "+
	  	"expKeyMaterial = " + expKeyMaterial + ", "+
	  	"keyExchange = " + key[keyExchange] + ", " +
	  	"serverCertType = " + cert[serverCertType];
  }
}
