package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

/**
 * The SSL 3.0 MAC: hash(secret + pad_2 + hash(secret + pad_1 + data)), with 48 pad bytes for
 * MD5 and 40 for SHA-1. It also gives the SSL 3.0 Finished and CertificateVerify hashes.
 */
class MACHashV3 extends MACHash {

    private byte[] pad(int padByte) {
        byte[] p = new byte[hashSize == 16 ? 48 : 40];
        Utils.setArray(p, (byte) padByte);
        return p;
    }

    private byte[] mac(byte[] secret, byte[][] data) {
        byte[][] inner = new byte[data.length + 2][];
        inner[0] = secret;
        inner[1] = pad(0x36);
        System.arraycopy(data, 0, inner, 2, data.length);
        return hash(new byte[][] { secret, pad(0x5c), hash(inner) });
    }

    byte[] generateMAC(long seqNum, int type, int length, byte[] content) {
        return mac(writeKey.getBytes(), new byte[][] { header(seqNum, type, null, length), content });
    }

    boolean verifyInputMAC(byte[] mac, long seqNum, int type, int length, byte[] content) {
        return Utils.areEqual(mac, mac(readKey.getBytes(),
                                       new byte[][] { header(seqNum, type, null, length), content }));
    }

    /**
     * The Finished hash: hash(master + pad_2 + hash(handshake + sender + master + pad_1)).
     */
    byte[] generateMAC(SymmetricKey masterSecret, byte[] sender, byte[] handshakeMessages) {
        byte[] master = masterSecret.getBytes();
        return hash(new byte[][] { master, pad(0x5c),
                                   hash(new byte[][] { handshakeMessages, sender, master, pad(0x36) }) });
    }

    /**
     * The CertificateVerify hash: hash(master + pad_2 + hash(handshake + master + pad_1)).
     */
    byte[] generateMAC(SymmetricKey masterSecret, byte[] handshakeMessages) {
        return generateMAC(masterSecret, new byte[0], handshakeMessages);
    }
}
