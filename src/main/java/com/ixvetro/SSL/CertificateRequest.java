/*
 * Encodes the certificate request handshake body. It holds a 1-byte count of certificate type
 * codes and those codes, then a 2-byte total length of a list of CA distinguished names, each with
 * its own 2-byte length prefix. input parses that layout into certTypes and CAs. length and output
 * rebuild it from the same two fields, so both must be set before writing.
 */
package com.ixvetro.SSL;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.ArrayVector;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CertificateRequest extends HandshakeBody {

    private static final int handshakeType = CERTIFICATE_REQUEST;
    public static final int rsa_sign        = 1;
    public static final int dss_sign        = 2;
    public static final int rsa_fixed_dh    = 3;
    public static final int dss_fixed_dh    = 4;
    public static final int rsa_ephemeral_dh = 5;
    public static final int dss_ephemeral_dh = 6;
    public static final int fortezza_dms    = 20;

    private byte[] certTypes;
    private X500Name[] CAs;

    public CertificateRequest(InputStream stream)
	throws IOException
    {
	this.input(stream);
    }

    public CertificateRequest(byte[] certTypes, X500Name[] CAs) {
	this.certTypes = certTypes;
	this.CAs = CAs;
    }

    private int CAsLength() {
	int cl = 0;
	for (int i = 0 ; i < CAs.length; i++)
	    cl += nameLength(CAs[i]);
	return cl;
    }

    
    public X500Name[] cas() {
	return CAs;
    }

    public byte[] getCertTypes() {
	return certTypes;
    }

    public int getHandshakeType(){
	return handshakeType;
    }

    public void input(InputStream stream)
	throws IOException
    {
	// The & 255 makes the count unsigned, so a byte of 0xFF reads as 255 types rather than a
	// negative array size.
	certTypes = new byte[Utils.inputByte(stream) & 255];
	Utils.inputByteArray(certTypes, stream);
	
	ArrayVector names = new ArrayVector();

	int remaining = Utils.inputShort(stream) & 65535;
	while(remaining > 0) {
	    int l = Utils.inputShort(stream) & 65535;
	    // Each entry uses its 2-byte prefix plus l bytes; for example, a remaining total of 20
	    // holding one 18-byte name drops to 0 and the loop ends.
	    remaining -= (2 + l);
	    names.addElement(inputX500Name(stream, l));
	}
	
	CAs = new X500Name[names.size()];
	names.getElements(CAs);
    }

    private X500Name inputX500Name(InputStream stream, int l)
	throws IOException
    {
	byte[] encoded = new byte[l];
	Utils.inputByteArray(encoded, stream);

	UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream();
	// 48 (0x30) is the ASN.1 SEQUENCE tag; prepend a header if it is missing
	if (encoded[0] != 48)
	    ASN1Sequence.makeHeader(l).output(os);
	os.write(encoded);

	// The bytes, with a header added if needed, are parsed from memory, so X500Name always
	// receives a complete SEQUENCE encoding.
	ByteArrayInputStream bin = new ByteArrayInputStream(os.toByteArray());
	
	X500Name name = new X500Name();
	name.input(bin);
	return name;
    }

    public int length() {
	// The sum is 1 count byte, the type codes, 2 bytes of list length, and each name's 2-byte
	// prefix plus its encoding; for example, 2 types and one 30-byte name give 1+2+2+32 = 37.
	return 1 + certTypes.length + 2 + CAsLength();
    }

    private int nameLength(X500Name name) {
	return 2 + name.length();
    }

    public void output(OutputStream stream)
	throws IOException
    {
	stream.write(certTypes.length);
	stream.write(certTypes);

	// The list length includes each name's 2-byte prefix, matching the 2 + l that input subtracts
	// for every entry.
	Utils.outputShort((short)CAsLength(), stream);
	
	for (int i = 0 ;  i < CAs.length; i++) 
	    outputX500Name(CAs[i], stream);

    }

    private void outputX500Name(X500Name name, OutputStream stream)
	throws IOException
    {
	Utils.outputShort((short)name.length(), stream);
	name.output(stream);
    }
    
    public String toString() {
	// Indexed by the type value itself; a type without a name here is printed as its number.
	final String[] names = { "", 
				 "rsa_sign", 
				 "dss_sign", 
				 "rsa_fixed_dh",
				 "dss_fixed_dh",
				 "rsa_ephemeral_dh",
				 "dss_ephemeral_dh",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "",
				 "fortezza_dms"
	};
	StringBuffer sb = new StringBuffer();
	sb.append("certTypes = {" + name(names, certTypes[0]));
	for (int i = 1; i < certTypes.length; i++)
	    sb.append(", " + name(names, certTypes[i]));
	sb.append("}, CAs = \n");
	for (int i = 0; i < CAs.length; i++)
	    sb.append(CAs[i] + ";\n");
	return sb.toString();
    }

    private static String name(String[] names, byte type) {
	// Masking makes the code unsigned; for example, 20 prints fortezza_dms, 7 prints "7" because
	// its slot is empty, and 200 prints "200" because it lies past the table.
	int t = type & 0xFF;
	return t < names.length && names[t].length() > 0 ? names[t] : String.valueOf(t);
    }
}
