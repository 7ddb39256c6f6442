package com.ixvetro.cert;

/**
 * The common base of certificates; X509 is the only kind.
 */
public abstract class Certificate {
}
