/*
 * Holds the per-direction state of one connection: both random values, the write and read MAC
 * secrets, keys and IVs, and the incoming and outgoing record sequence numbers. setSecrets maps
 * the derived secrets onto write and read according to whether this side is the client. The
 * counters advance through incrSeqIn and incrSeqOut and restart through resetSeqIn and
 * resetSeqOut, and erase wipes the random values, keys and IVs.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

/**
 * The connection state holds the client and server random, the read and
 * write keys, MAC secrets and IVs, and the record sequence numbers.
 */
public final class ConnectionState
{
    /**
     * The counters run from 0 up to this value, and one more step wraps them to 0.
     */
    private static final long MAX_SEQ_NUM =
        Long.MAX_VALUE - 1; // ~ 2 ^ 63
    
protected Random peerRandom, ownRandom;

protected SymmetricKey writeMACSecret, readMACSecret, writeKey, readKey;

protected byte[] writeIV, readIV;

private long sequenceNumIn, sequenceNumOut;

public void erase() {
    if (peerRandom != null)
	peerRandom.erase();
    if (ownRandom != null)
	ownRandom.erase();
    if (writeMACSecret != null)
	writeMACSecret.erase();
    if (readMACSecret != null)
	readMACSecret.erase();
    if (writeKey != null)
	writeKey.erase();
    if (readKey != null)
	readKey.erase();
    // The IVs are plain arrays, so they are zeroed in place.
    Utils.setArray(writeIV, (byte)0);
    Utils.setArray(readIV, (byte)0);
}

public Random getOwnRandom() { return ownRandom; }

public Random getPeerRandom() { return peerRandom; }

public byte[] getReadIV() { return readIV; }

public SymmetricKey getReadKey() { return readKey; }

public SymmetricKey getReadMACSecret() { return readMACSecret; }

public long getSeqIn() { return sequenceNumIn; }

public long getSeqOut() { return sequenceNumOut; }

public byte[] getWriteIV() { return writeIV; }

public SymmetricKey getWriteKey() { return writeKey; }

public SymmetricKey getWriteMACSecret() { return writeMACSecret; }

public void incrSeqIn() {
    // Example: at Long.MAX_VALUE - 1 the increment gives Long.MAX_VALUE, which exceeds the limit,
    // so the counter restarts at 0 instead of overflowing to a negative value.
    if (++sequenceNumIn > MAX_SEQ_NUM) {
	sequenceNumIn = 0;
    }
}

public void incrSeqOut() {
    if (++sequenceNumOut > MAX_SEQ_NUM) {
	sequenceNumOut = 0;
    }
}

public void resetSeqIn() { sequenceNumIn = 0; }

public void resetSeqOut() { sequenceNumOut = 0; }

public void setOwnRandom(Random random) { ownRandom = random; }

public void setPeerRandom(Random random) { peerRandom = random; }

public void setSecrets(Secrets s) {
    // A client writes with the client secrets and reads with the server ones, and a server takes
    // the reverse pairing.
    if (s.isClient()) {
	writeMACSecret = s.getClientMACsecret();
	readMACSecret = s.getServerMACsecret();
	writeKey = s.getClientKey();
	readKey = s.getServerKey();
	writeIV = s.getClientIV();
	readIV = s.getServerIV();
    } else {
	writeMACSecret = s.getServerMACsecret();
	readMACSecret = s.getClientMACsecret();
	writeKey = s.getServerKey();
	readKey = s.getClientKey();
	writeIV = s.getServerIV();
	readIV = s.getClientIV();
    }
}

}
