package com.ixvetro.SSL;

/**
 * The Finished handshake message; FinishedV3 and FinishedV31 compute its hashes.
 */
abstract class Finished extends HandshakeBody {

    protected SSLCrypto sslCrypto;

    Finished(SSLCrypto sslCrypto) {
        this.sslCrypto = sslCrypto;
    }
}
