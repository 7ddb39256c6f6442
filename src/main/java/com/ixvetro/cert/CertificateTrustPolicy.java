package com.ixvetro.cert;

/**
 * Decides whether a peer's certificate chain is trusted. The application implements it and sets
 * it with SSLParams.setCertificateTrustPolicy.
 */
public interface CertificateTrustPolicy {

    /**
     * @param chain the peer's chain, leaf first
     * @return true to accept the chain
     */
    public boolean isTrusted(X509[] chain);
}
