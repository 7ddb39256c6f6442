package com.ixvetro.crypto;

/**
 * Names an algorithm by its ASN.1 object identifier, kept as a dotted string such as
 * "1.2.840.113549.1.1.1".
 */
public class AlgorithmIdentifier {

    private final String oid;

    public AlgorithmIdentifier(String oid) {
        this.oid = oid;
    }

    public String getOID() {
        return oid;
    }

    public String toString() {
        return oid;
    }
}
