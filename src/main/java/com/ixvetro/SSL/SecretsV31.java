/*
 * Derives TLS 1.0 keying material through MACHashV31.PRF. computeMasterSecret turns the pre-master
 * secret and both hello randoms into a 48-byte master secret. computeSecrets expands a master
 * secret into MAC secrets, write keys and IVs, stored in inherited fields. A failed digest lookup
 * inside the PRF surfaces as a fatal alert.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * The TLS 1.0 secrets: master secret and key block from the PRF, and the export keys and IVs of
 * RFC 2246.
 */
public class SecretsV31 extends SecretsV3 {

    public SecretsV31(SSLCrypto sslCrypto, SessionState sessionState) throws IOException {
        super(sslCrypto, sessionState);
    }

    /**
     * Joins seed1 then seed2, so argument order fixes the seed order. The label is encoded with
     * the platform default charset.
     */
    private byte[] PRF(byte[] secret, String label, byte[] seed1, byte[] seed2, int length)
        throws IOException {
        byte[] seed = new byte[seed1.length + seed2.length];
        System.arraycopy(seed1, 0, seed, 0, seed1.length);
        System.arraycopy(seed2, 0, seed, seed1.length, seed2.length);
        try {
            return MACHashV31.PRF(new SymmetricKey(secret), label.getBytes(), seed, length, sslCrypto);
        } catch (AlgorithmIdentifierException aie) {
            // An unavailable digest becomes internal_error under TLS 1.0, with handshake_failure
            // added for SSL 3.0.
            AlertException ex = new AlertException(aie.toString(),
                                    AlertException.TLS1,
                                    new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                    AlertException.EXC_RUN);
            ex.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ex;
        }
    }

    protected SymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom) throws IOException {
        // 48 bytes per the TLS 1.0 spec
        masterSecret = PRF(preMasterSecret, "master secret",
                           Utils.toBytes(clientRandom), Utils.toBytes(serverRandom), 48);
        return masterSecretKey();
    }

    protected void computeSecrets(SymmetricKey masterSecret, CipherSpec cipherSpec, boolean client, Random clientRandom, Random serverRandom) throws IOException {
        this.client = client;

        int macLength = cipherSpec.getWriteCipher().getMAClength();
        int keyLength = cipherSpec.getKeyMaterial();
        int ivSize = cipherSpec.getWriteCipher().getIVSize();
        boolean isExportable = cipherSpec.getWriteCipher().getIsExportable();
        int exportableKeySize = cipherSpec.getExpKeyMaterial();

        // When client is false the two randoms trade places in these variables.
        byte[] clientRandomBytes = (client) ?
            Utils.toBytes(clientRandom) : Utils.toBytes(serverRandom);
        byte[] serverRandomBytes = (client) ?
            Utils.toBytes(serverRandom) : Utils.toBytes(clientRandom);

        // do key expansion
        int length = 2 * (macLength + keyLength + ((isExportable)? 0 : ivSize));
        // The block holds the client MAC secret, the server MAC secret, the client key and the
        // server key, then the client and server IVs for non-export ciphers. With macLength 20,
        // keyLength 16 and ivSize 8 that is 2*(20+16+8) = 88 bytes. The seed here is the server
        // random first.
        byte[] keyBlock = PRF(masterSecret.getBytes(), "key expansion", serverRandomBytes, clientRandomBytes, length);

        if (sessionState.getDebug()) {
            sessionState.debugln("key block = " + Utils.toHexString(keyBlock));
        }

        // fill secrets
        clientMACsecret = new byte[macLength];
        serverMACsecret = new byte[macLength];
        clientKey = new byte[keyLength];
        serverKey = new byte[keyLength];
        clientIV = new byte[ivSize];
        serverIV = new byte[ivSize];

        // With macLength 20 and keyLength 16, the client key starts at 40 and the server key at
        // 56.
        System.arraycopy(keyBlock, 0, clientMACsecret, 0, macLength);
        System.arraycopy(keyBlock, macLength, serverMACsecret, 0, macLength);
        System.arraycopy(keyBlock, 2 * macLength, clientKey, 0, keyLength);
        System.arraycopy(keyBlock, 2 * macLength + keyLength, serverKey, 0, keyLength);

        // Export ciphers take no IVs from the key block. Their keys are re-derived with the client
        // random first. Both IVs come from an empty-secret PRF of 2*ivSize bytes, split in half.
        if (!isExportable) {
            System.arraycopy(keyBlock, 2 * (macLength + keyLength), clientIV, 0, ivSize);
            System.arraycopy(keyBlock, 2 * (macLength + keyLength) + ivSize, serverIV, 0, ivSize);
        } else { // exportable
            // final keys and IVs as per the TLS 1.0 spec
            clientKey = PRF(clientKey, "client write key", clientRandomBytes, serverRandomBytes, exportableKeySize);
            // The replaced keys are exportableKeySize bytes long, not keyLength.
            serverKey = PRF(serverKey, "server write key", clientRandomBytes, serverRandomBytes, exportableKeySize);

            byte[] ivBlock = PRF(new byte[0], "IV block", clientRandomBytes, serverRandomBytes, 2 * ivSize);
            System.arraycopy(ivBlock, 0, clientIV, 0, ivSize);
            System.arraycopy(ivBlock, ivSize, serverIV, 0, ivSize);
        }

        debugSecrets();
    }
}
