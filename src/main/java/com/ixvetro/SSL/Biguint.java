/*
 * Holds an unsigned big integer together with a cached copy of its magnitude bytes, and reads and
 * writes it as a 2-byte length followed by those bytes. length, output and toByteArray build the
 * cache from the value when it is missing, and makeRandom clears it so it is rebuilt from the new
 * value.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
   Arbitrarily long unsigned integer. Support for SSL handshake messages.
*/
final public class Biguint implements Streamable {

    private static final int LENGTH_SIZE = 2;
    private BigInteger val;
    private byte[] valBytes;
    
    public Biguint() {
	val = BigInteger.valueOf(0);
    }

    public Biguint(int val) {
	this.val = BigInteger.valueOf(val);
    }

    public Biguint(InputStream stream)
	throws IOException
    {
	input(stream);
    }

    public Biguint(BigInteger val) {
	this.val = val;
    }

    public Biguint(byte[] bytes){
	// Signum 1 reads the bytes as a non-negative magnitude, so {0xFF} gives 255 rather than -1.
	this.val = new BigInteger(1,bytes);
        if (bytes != null)
            this.valBytes = bytes.clone();
    }

    public BigInteger getValue() {
	return val;
    }

    public void input(InputStream stream)
	throws IOException
    {
	int l;

	l = Utils.inputShort(stream);
	valBytes = new byte[l];
	Utils.inputByteArray(valBytes, stream);
	val = new BigInteger(1, valBytes);
    }

    public int length() {
	if (valBytes == null)
	    makeValBytes();
	return Biguint.LENGTH_SIZE + valBytes.length;
    }

    public void makeRandom(RandomBitsSource rbs, int n) {
	this.val = rbs.randomBigInteger(n);
	// The cached bytes no longer match the new value, so they are dropped and rebuilt on next use.
	this.valBytes = null;
    }

    private void makeValBytes() {
	this.valBytes = Utils.toByteArray(val);
    }

    public void output(OutputStream stream)
	throws IOException
    {
	if (valBytes == null)
	    makeValBytes();
	// length() minus the 2-byte prefix is the byte count; for example, 3 value bytes give a length
	// of 5 and a prefix value of 3.
	Utils.outputShort((short)(length() - Biguint.LENGTH_SIZE), stream);
	stream.write(valBytes);
    }

    public byte[] toByteArray()
    {
        if (valBytes == null)
            makeValBytes();
        // Returns the cached array itself, so changes made by a caller also change what output
        // writes.
        return valBytes;
    }
    
    public String toString() {
	return val.toString();
    }

}
