package com.ixvetro.cert;

import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Streamable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, read and written in DER. Names are equal when their canonical
 * forms are, so they can serve as Hashtable keys.
 */
public class X500Name implements Streamable {

    private X500Principal principal;

    /**
     * The empty name, to be filled by input.
     */
    public X500Name() {
        principal = new X500Principal("");
    }

    X500Name(X500Principal principal) {
        this.principal = principal;
    }

    /**
     * Reads one DER-encoded Name (a SEQUENCE).
     */
    public void input(InputStream in) throws IOException {
        byte[] der = DER.readSequence(in);
        try {
            principal = new X500Principal(der);
        } catch (IllegalArgumentException e) {
            throw new InvalidInputException(e.getMessage());
        }
    }

    public void output(OutputStream out) throws IOException {
        out.write(principal.getEncoded());
    }

    /**
     * The length of the DER encoding.
     */
    public int length() {
        return principal.getEncoded().length;
    }

    public boolean equals(Object o) {
        return (o instanceof X500Name) && principal.equals(((X500Name) o).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    /**
     * The RFC 2253 form.
     */
    public String toString() {
        return principal.getName();
    }
}
