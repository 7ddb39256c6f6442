package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 * A secret key or secret value held as raw bytes. The array given to the constructor is kept,
 * not copied, and getBytes returns it.
 */
public class SymmetricKey implements Key, Cloneable, java.io.Serializable {

    private final byte[] bytes;

    public SymmetricKey(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * "RAW": the bytes carry no algorithm of their own.
     */
    public String getAlgorithm() {
        return "RAW";
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Fills the key bytes with zeros.
     */
    public void erase() {
        Utils.setArray(bytes, (byte) 0);
    }

    /**
     * A copy with its own array.
     */
    public Object clone() {
        return new SymmetricKey(bytes != null ? bytes.clone() : null);
    }

    public String toString() {
        return Utils.toHexString(bytes);
    }
}
