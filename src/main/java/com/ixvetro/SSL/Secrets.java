/*
 * Abstract holder for the keys that an SSL or TLS handshake derives. Subclasses turn the premaster
 * secret and both hello randoms into a master secret, then expand it into each side's MAC secret,
 * write key and IV, which callers read through the getters. getSecret picks the implementation by
 * protocol version. TLS1 gets SecretsV31. Any other version gets SecretsV3, or, once setClass has
 * stored a class, an instance of that class built with its no-argument constructor and then given
 * the crypto provider and session state through the setters.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;

public abstract class Secrets {
    /**
     * Static, so a class stored by setClass applies to every later getSecret call in the process
     * until it is replaced; null means the built-in SecretsV3 is used.
     */
    private static Class secretsClassV3;

    protected SSLCrypto sslCrypto;
    protected SessionState sessionState;

    /**
     * Lets a class stored through setClass be created reflectively; sslCrypto and sessionState
     * stay null until the setters run.
     */
    protected Secrets() {
        // empty
    }

    protected Secrets(SSLCrypto sslCrypto, SessionState sessionState) {
        this.sslCrypto = sslCrypto;
        this.sessionState = sessionState;
    }

    /**
     * Needs setPreMasterSecret to have been called first, since the master secret is derived from
     * it.
     */
    protected abstract SymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom) throws IOException;
    /**
     * The client flag says which side this object serves; SecretsV3 swaps the roles of the two
     * randoms when it is false.
     */
    protected abstract void computeSecrets(SymmetricKey masterSecret, CipherSpec cipherSpec, boolean client, Random clientRandom, Random serverRandom) throws IOException;
    protected abstract void erase();
    protected abstract byte[] getClientIV();
    protected abstract SymmetricKey getClientKey();
    protected abstract SymmetricKey getClientMACsecret();
    /**
     * Each instantiation failure is raised as an AlertException that carries a fatal
     * internal_error alert for TLS1 and a fatal handshake_failure alert for SSL3.
     */
    static Secrets getSecret(ProtocolVersion version, SSLCrypto sslCrypto, SessionState sessionState) throws IOException {

        // create appropriate secret based on protocol version number
        AlertException ex;
            
        // Only an exact TLS1 match takes this branch; every other version, whatever its value,
        // goes to the SSL 3 path.
        if (version.equals(ProtocolVersion.TLS1)) {
            return new SecretsV31(sslCrypto, sessionState);
        } else {
            if (secretsClassV3 == null) {
                return new SecretsV3(sslCrypto, sessionState);
            } else {
                try {
                    // newInstance needs an accessible no-argument constructor, and the cast fails
                    // if the stored class is not a Secrets subclass.
                    Secrets secrets = (Secrets) secretsClassV3.newInstance();
                    secrets.setSSLCrypto(sslCrypto);
                    secrets.setSessionState(sessionState);
                    return secrets;
                } catch (IllegalAccessException iae) {
                    ex = new AlertException("Unable to instantiate " + secretsClassV3.getName() + ":" + iae.toString(),
                                            AlertException.TLS1,
                                            new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                            AlertException.EXC_RUN);
                    ex.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                    throw ex;
                } catch (InstantiationException ie) {
                    ex = new AlertException("Unable to instantiate " + secretsClassV3.getName() + ":" + ie.toString(),
                                            AlertException.TLS1,
                                            new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                            AlertException.EXC_RUN);
                    ex.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                    throw ex;
                } catch (ClassCastException cce) {
                    ex = new AlertException("Class does not implement CkiSecretsV3.",
                                            AlertException.TLS1,
                                            new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                            AlertException.EXC_RUN);
                    ex.addAlert(AlertException.SSL3, new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                    throw ex;
                }
            }
        }
    }
    protected abstract byte[] getServerIV();
    protected abstract SymmetricKey getServerKey();
    protected abstract SymmetricKey getServerMACsecret();
    protected abstract boolean isClient();
    /**
     * Passing null restores the default of building SecretsV3 directly.
     */
    protected static void setClass(Class secretsClassV3) {
        Secrets.secretsClassV3 = secretsClassV3;
    }
    protected abstract void setPreMasterSecret(SymmetricKey preMasterSecret) throws IOException;
    protected void setSSLCrypto(SSLCrypto sslCrypto) {
        this.sslCrypto = sslCrypto;
    }
    protected void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }
}
