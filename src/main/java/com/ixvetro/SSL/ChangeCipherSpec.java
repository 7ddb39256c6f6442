/*
 * A one-byte message body: input consumes a single byte without checking its value, output always
 * writes the value 1, and length reports 1 to match.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ChangeCipherSpec extends Message
{
    private static final int type = 20;
    
    public ChangeCipherSpec()
    {
    }
    
    /**
     * Reads the body at once, so the stream must be positioned at that single byte.
     */
    public ChangeCipherSpec(InputStream in) throws IOException
    {
	input(in);
    }
    
    public int getType()
    {
	return type;
    }
    
    public void input(InputStream in) throws IOException
    {
	Utils.inputByte(in);		// the single body byte is read and ignored
    }

    public int length()
    {
	return 1;
    }
    
    public void output(OutputStream out) throws IOException
    {
	out.write(1);
    }

    public String toString()
    {
	return "Change Cipher Spec Message";
    }
    
}
