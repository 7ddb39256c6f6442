/*
 * SSL 3 key derivation. computeMasterSecret hashes the premaster secret with both randoms into a
 * 48-byte master secret and zeroes the premaster bytes. computeSecrets expands a master secret
 * into a key block and slices it into MAC secrets, keys and IVs, with a separate MD5 step for
 * exportable ciphers. The MD5 and SHA-1 instances are kept in fields and shared by both methods,
 * so whichever method runs first creates them. The getters hand out the derived arrays until erase
 * drops them.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

public class SecretsV3 extends Secrets {
    // basic secrets
    protected byte[] preMasterSecret;
    /**
     * Filled by computeMasterSecret as three 16-byte MD5 outputs laid end to end.
     */
    protected byte[] masterSecret;
    protected byte[] clientMACsecret;
    protected byte[] serverMACsecret;
    protected byte[] clientKey;
    protected byte[] serverKey;
    protected byte[] clientIV;
    protected byte[] serverIV;
    /**
     * Recorded by computeSecrets and returned by isClient.
     */
    protected boolean client;
    /**
     * Created lazily by whichever compute method runs first, then reset with init before each use.
     */
    private MessageDigest md5;
    private MessageDigest sha;

    protected SecretsV3() {
        // empty
    }

    public SecretsV3(SSLCrypto sslCrypto, SessionState sessionState) throws IOException {
        super(sslCrypto, sessionState);
    }

    /**
     * Round i hashes i+1 copies of the letter 'A'+i, then the premaster secret and the client and
     * server randoms, with SHA-1. MD5 of the premaster secret and that SHA-1 digest fills bytes
     * i*16 to i*16+15, so three rounds give exactly 48 bytes.
     */
    protected SymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom) throws IOException {
        // 48 bytes per the SSL 3 spec
        masterSecret = new byte[48];

        // loop counter
        int i;

        byte[] clientRandomBytes = Utils.toBytes(clientRandom);
        byte[] serverRandomBytes = Utils.toBytes(serverRandom);

        AlertException ex;
        // A missing digest algorithm becomes an AlertException: fatal internal_error for TLS1,
        // fatal handshake_failure for SSL3.
        try {
            md5 = sslCrypto.getMessageDigestInstance(AlgID.md5);
            sha = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
        } catch (AlgorithmIdentifierException aie) {
            ex = new AlertException(aie.toString(),
                                    AlertException.TLS1,
                                    new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                    AlertException.EXC_RUN);
            ex.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ex;
        }

        for (i = 0; i < 3; i++) {
            md5.init();
            sha.init();

            int j;

            // salt is 'A', 'BB', 'CCC' for successive rounds
            for (j = 0; j < i + 1; j++) {
                // The byte is 'A'+i and is written i+1 times, so round 0 adds "A", round 1 "BB"
                // and round 2 "CCC".
                sha.update((byte)('A' + i));
            }

            sha.update(preMasterSecret);
            sha.update(clientRandomBytes);
            sha.update(serverRandomBytes);

            sha.computeCurrent();

            md5.update(preMasterSecret);
            md5.update(sha.digestBits);
            md5.computeCurrent();
            // Only the first 16 bytes of the MD5 digest are copied, each into its own slice of the
            // 48-byte array.
            System.arraycopy(md5.digestBits, 0, masterSecret, i * 16, 16);
        }

        return masterSecretKey();
    }

    protected SymmetricKey masterSecretKey() {
        // The debug lines print the premaster secret before masterSecretKey zeroes it in place, so
        // reordering these steps would log zeros.
        if (sessionState.getDebug()) {
            sessionState.debugln("Premaster secret = " + Utils.toHexString(preMasterSecret));
            sessionState.debugln("Master secret = " + Utils.toHexString(masterSecret));
        }

        // erase data
        Utils.setArray(preMasterSecret, (byte)0);

        return new SymmetricKey(masterSecret);
    }

    protected void computeSecrets(SymmetricKey masterSecret, CipherSpec cipherSpec, boolean client, Random clientRandom, Random serverRandom) throws IOException {
        // computeSecrets takes the master secret as a parameter and can run on an object where
        // computeMasterSecret never ran, so the digests may still be missing here.
        if (md5 == null) {
            AlertException ex;

            try {
                md5 = sslCrypto.getMessageDigestInstance(AlgID.md5);
                sha = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
            } catch (AlgorithmIdentifierException aie) {
                ex = new AlertException(aie.toString(),
                                        AlertException.TLS1,
                                        new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                        AlertException.EXC_RUN);
                ex.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                throw ex;
            }
        }

        this.client = client;

        // Both directions use the same MAC, key and IV sizes, all taken from the write cipher and
        // the cipher spec.
        int clientMACsecretLength = cipherSpec.getWriteCipher().getMAClength();
        int serverMACsecretLength = clientMACsecretLength;
        int clientKeyLength = cipherSpec.getKeyMaterial();
        int serverKeyLength = clientKeyLength;
        // IV has same size as block size
        int ivSize = cipherSpec.getWriteCipher().getIVSize();
        int ivBlockSize = ivSize;
        boolean isExportable = cipherSpec.getWriteCipher().getIsExportable();
        int exportableClientKeySize = cipherSpec.getExpKeyMaterial();
        int exportableServerKeySize = exportableClientKeySize;

        // When client is false the two byte arrays are swapped, so clientRandomBytes holds the
        // server random and serverRandomBytes holds the client random.
        byte[] clientRandomBytes = (client) ?
            Utils.toBytes(clientRandom) : Utils.toBytes(serverRandom);
        byte[] serverRandomBytes = (client) ?
            Utils.toBytes(serverRandom) : Utils.toBytes(clientRandom);

        clientMACsecret = new byte[clientMACsecretLength];
        serverMACsecret = new byte[serverMACsecretLength];
        // keys are replaced later for exportable ciphers
        clientKey = new byte[clientKeyLength];
        serverKey = new byte[serverKeyLength];
        clientIV = new byte[ivSize];
        serverIV = new byte[ivSize];
        byte[] exportableKeyBlock = null;

        // IVs come from the key block only for non-exportable ciphers. For example, MAC 20, key 16
        // and IV 8 give 2*(20+16+8) = 88 bytes.
        int length = 2 * (clientMACsecretLength + clientKeyLength + ((isExportable)? 0 : ivBlockSize));
        // Rounds up to whole 16-byte MD5 blocks: for 88 bytes, n = 87/16 + 1 = 6, so the key block
        // holds 96 bytes and the last 8 are unused.
        int n = (length - 1) / 16 + 1;
        // do key expansion
        byte[] keyBlock = new byte[n * 16];

        for (int i = 0; i < n; i++) {
            md5.init();
            sha.init();

            int j;

            // Both branches feed SHA-1 the same salt; the debug branch also logs each salt letter
            // and then a newline.
            if (sessionState.getDebug()) {
                // salt is 'A', 'BB', 'CCC', ... for successive rounds
                for (j = 0; j < i + 1; j++) {
                    sha.update((byte)('A' + i));
                    sessionState.debug(String.valueOf((char)('A' + i)));
                }

                sessionState.debug("\n");
            } else {
                for (j = 0; j < i + 1; j++) {
                    sha.update((byte)('A' + i));
                }
            }

            // Key expansion puts the server random before the client random, the reverse of the
            // master secret order.
            sha.update(masterSecret.getBytes());
            sha.update(serverRandomBytes);
            sha.update(clientRandomBytes);

            sha.computeCurrent();

            md5.update(masterSecret.getBytes());
            md5.update(sha.digestBits);
            md5.computeCurrent();
            System.arraycopy(md5.digestBits, 0, keyBlock, i * 16, 16);
        }

        if (sessionState.getDebug()) {
            sessionState.debugln("key block = " + Utils.toHexString(keyBlock));
        }

        // fill secrets

        System.arraycopy(keyBlock, 0, clientMACsecret, 0, clientMACsecretLength);
        // The key block is laid out as client MAC, server MAC, client key, server key and, when
        // non-exportable, client IV then server IV.
        System.arraycopy(keyBlock, clientMACsecretLength, serverMACsecret, 0, serverMACsecretLength);
        System.arraycopy(keyBlock, 2 * clientMACsecretLength, clientKey, 0, clientKeyLength);
        System.arraycopy(keyBlock, 2 * clientMACsecretLength + clientKeyLength, serverKey, 0, serverKeyLength);

        // Non-exportable IVs come straight after the two keys in the key block.
        if (!isExportable) {
            System.arraycopy(keyBlock, 2 * (clientMACsecretLength + clientKeyLength), clientIV, 0, ivSize);
            System.arraycopy(keyBlock, 2 * (clientMACsecretLength + clientKeyLength) + ivSize, serverIV, 0, ivSize);
        } else { // exportable
            // calculate IVs as per the SSL3 spec
            md5.init();

            // Exportable IVs are MD5(client random + server random) for the client and the
            // reversed order for the server, each cut to ivSize bytes.
            md5.update(clientRandomBytes);
            md5.update(serverRandomBytes);

            md5.computeCurrent();

            System.arraycopy(md5.digestBits, 0, clientIV, 0, ivSize);

            md5.init();

            md5.update(serverRandomBytes);
            md5.update(clientRandomBytes);

            md5.computeCurrent();

            System.arraycopy(md5.digestBits, 0, serverIV, 0, ivSize);
        }

        // Each exportable key is replaced by MD5 of the raw key and both randoms, cut to the
        // export key size; that size must not exceed the 16-byte digest, or the copy fails.
        if (isExportable) {
            // calculate new keys for exportability - do as suggested in the SSL3 spec

            md5.init();

            md5.update(clientKey);
            md5.update(clientRandomBytes);
            md5.update(serverRandomBytes);

            md5.computeCurrent();

            // A new array is allocated instead of resizing, so the key block values remain only in
            // the discarded arrays.
            clientKey = new byte[exportableClientKeySize];

            System.arraycopy(md5.digestBits, 0, clientKey, 0, exportableClientKeySize);

            md5.init();

            md5.update(serverKey);
            md5.update(serverRandomBytes);
            md5.update(clientRandomBytes);

            md5.computeCurrent();

            serverKey = new byte[exportableServerKeySize];

            System.arraycopy(md5.digestBits, 0, serverKey, 0, exportableServerKeySize);
        }

        debugSecrets();
    }

    protected void debugSecrets() {
        // log for debug
        if (sessionState.getDebug()) {
            sessionState.debugln("Client Key: " + Utils.toHexString(clientKey));

            sessionState.debugln("Server Key: " + Utils.toHexString(serverKey));

            sessionState.debugln("Client Mac: " + Utils.toHexString(clientMACsecret));

            sessionState.debugln("Server Mac: " + Utils.toHexString(serverMACsecret));

            sessionState.debugln("Client IV = " + Utils.toHexString(clientIV));

            sessionState.debugln("Server IV = " + Utils.toHexString(serverIV));
        }
    }

    /**
     * Zeroes the premaster bytes in place but only drops references to the derived arrays and the
     * session state; the getters return null contents afterwards.
     */
    protected void erase() {
        Utils.setArray(preMasterSecret, (byte)0);

        masterSecret = null;
        clientMACsecret = null;
        serverMACsecret = null;
        clientKey = null;
        serverKey = null;
        clientIV = null;
        serverIV = null;

        sessionState = null;
    }

    protected byte[] getClientIV() {
        return clientIV;
    }

    /**
     * Each call wraps the current key array in a new SymmetricKey, so the result tracks whatever
     * computeSecrets last stored.
     */
    protected SymmetricKey getClientKey() {
        return new SymmetricKey(clientKey);
    }

    protected SymmetricKey getClientMACsecret() {
        return new SymmetricKey(clientMACsecret);
    }

    protected byte[] getServerIV() {
        return serverIV;
    }

    protected SymmetricKey getServerKey() {
        return new SymmetricKey(serverKey);
    }

    protected SymmetricKey getServerMACsecret() {
        return new SymmetricKey(serverMACsecret);
    }

    protected boolean isClient() {
        return client;
    }

    /**
     * Stores its own clone, so zeroing it later leaves the caller's bytes untouched.
     */
    protected void setPreMasterSecret(SymmetricKey preMasterSecret) throws IOException {
        try {
            this.preMasterSecret = preMasterSecret.getBytes().clone();
        } catch (Throwable th) {
            // Any failure from getBytes or clone is rethrown unchanged, including checked
            // exceptions the signature does not declare.
            throw sneakyThrow(th);
        }
    }

    // rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
