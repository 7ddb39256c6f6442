/*
 * Checks the record layer against values computed independently. A client writer and a server
 * reader are keyed from one master secret and must pass two records. A TLS 1.0 record with wrong
 * padding must be refused. The TLS 1.0 PRF is rebuilt from HMAC-MD5 and HMAC-SHA1, and the SSL 3.0
 * and TLS 1.0 record MACs are rebuilt with MessageDigest and Mac. pair() derives both ends from
 * fixed randoms and a fixed pre-master secret, and send() frames application data through the
 * writer.
 */
package com.ixvetro.SSL;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.SymmetricKey;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class RecordLayerTest {

    /**
     * One SSLCrypto is shared by every test and by both ends of each pair.
     */
    private static final SSLCrypto CRYPTO = new SSLCrypto();

    /**
     * Deterministic bytes: byte i is seed + 7 * i, truncated to a byte. For example, fill(3, 1)
     * gives 1, 8, 15, and different seeds keep the inputs apart.
     */
    private static byte[] fill(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (seed + 7 * i);
        return b;
    }

    /** A writer (client side) and a reader (server side) keyed as a handshake would key them. */
    private static RecordCipherText[] pair(ProtocolVersion v, int suite) throws Exception {
        // Fixed 32-byte client and server randoms, so both ends derive the same keys on every run.
        Random cr = new Random(new ByteArrayInputStream(fill(32, 1)));
        Random sr = new Random(new ByteArrayInputStream(fill(32, 2)));
        // A throwaway session state, used only to obtain a Secrets instance for the master secret;
        // each end gets its own state below.
        SessionState state = new SessionState(true, CRYPTO, false, OutputStream.nullOutputStream());
        Secrets pre = Secrets.getSecret(v, CRYPTO, state);
        pre.setPreMasterSecret(new SymmetricKey(fill(48, 3)));
        SymmetricKey master = pre.computeMasterSecret(cr, sr);
        RecordCipherText[] r = new RecordCipherText[2];
        // r[0] is the client and writes, r[1] is the server and reads. Each end passes its own
        // random first, so the client's write keys match the server's read keys.
        for (int i = 0; i < 2; i++) {
            boolean client = i == 0;
            SessionState ss = new SessionState(client, CRYPTO, false, OutputStream.nullOutputStream());
            CipherSpec spec = new CipherSpec(suite, v, CRYPTO);
            ss.setCurrentCS(spec);
            Secrets s = Secrets.getSecret(v, CRYPTO, ss);
            s.computeSecrets(master, spec, client, client ? cr : sr, client ? sr : cr);
            ConnectionState cs = new ConnectionState();
            cs.setSecrets(s);
            // Both directions are keyed from the same connection state, so one RecordCipherText
            // can both write and read.
            spec.getWriteCipher().setWriteKeyMaterials(cs);
            spec.getReadCipher().setReadKeyMaterials(cs);
            r[i] = new RecordCipherText(v, ss, cs);
        }
        return r;
    }

    /**
     * Each piece becomes its own application-data record (content type 23), appended to out in
     * turn.
     */
    private static byte[] send(RecordCipherText w, byte[]... data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] d : data) {
            w.updateOut(23, d);
            w.output(out);
        }
        return out.toByteArray();
    }

    @Test
    void twoRecordsRoundTripWithChainedCipherState() throws Exception {
        Object[][] cases = { { ProtocolVersion.SSL3, CipherSpec.SSL_RSA_WITH_3DES_EDE_CBC_SHA },
                             { ProtocolVersion.SSL3, CipherSpec.SSL_RSA_WITH_RC4_128_SHA },
                             { ProtocolVersion.TLS1, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA },
                             { ProtocolVersion.TLS1, CipherSpec.SSL_RSA_WITH_RC4_128_SHA } };
        byte[] data = fill(40, 9);
        for (Object[] c : cases) {
            String name = c[0] + "/" + c[1];
            RecordCipherText[] p = pair((ProtocolVersion) c[0], (Short) c[1]);
            byte[] wire = send(p[0], data, data);
            // Both records carry the same 40 bytes under the same cipher, so they are equal in
            // length and the second starts halfway through wire. The check compares the eight
            // bytes after each 5-byte header.
            int second = wire.length / 2;
            // the same plaintext twice: the writer's cipher state must carry over to the second record
            assertFalse(Arrays.equals(Arrays.copyOfRange(wire, 5, 13), Arrays.copyOfRange(wire, second + 5, second + 13)), name);
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(wire));
            for (int i = 0; i < 2; i++) {
                // The reader must decrypt both records in order, so its own cipher state has to
                // chain the same way.
                p[1].input(in);
                assertArrayEquals(data, p[1].getDataIn(), name);
            }
        }
    }

    @Test
    void tlsPaddingNotAllEqualToItsLengthIsDecryptionFailed() throws Exception {
        RecordCipherText[] p = pair(ProtocolVersion.TLS1, CipherSpec.TLS_RSA_WITH_AES_128_CBC_SHA);
        // The writer's cipher and MAC are used directly to build a record that the writer itself
        // would never produce.
        SSLCipher w = p[0].getSessionState().getCurrentCS().getWriteCipher();
        byte[] content = { 'h', 'i' };
        // content(2) + MAC(20) + 9 padding bytes + length byte 9: SSL 3.0-style zero padding
        byte[] plain = new byte[32];
        System.arraycopy(content, 0, plain, 0, 2);
        // Sequence number 0 and type 23, because this is the first record on the connection; 2 is
        // the content length.
        System.arraycopy(w.MACalgorithm.generateMAC(0, 23, 2, content), 0, plain, 2, 20);
        // Bytes 22 to 30 stay zero. The 32 bytes fill exactly two 16-byte AES blocks, so the only
        // fault is the padding value.
        plain[31] = 9;
        byte[] frag = w.cipher.encrypt(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Record header: type 23, version 3.1, then the length with its high byte 0, which holds
        // while the fragment is under 256 bytes.
        out.write(new byte[] { 23, 3, 1, 0, (byte) frag.length });
        out.write(frag);
        AlertException e = assertThrows(AlertException.class,
                () -> p[1].input(new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()))));
        assertEquals(Alert.Error.DECRYPTION_FAILED.getValue(), e.getAlertTLS1().getError().getValue());
    }

    /**
     * P_hash rebuilt from HMAC. A(1) is the HMAC of the seed, each output block is HMAC(A(i) +
     * seed), and A(i+1) is the HMAC of A(i). Blocks are appended until there are n bytes, and the
     * last block is cut short. doFinal resets the Mac, so the update with a starts the next
     * block's input.
     */
    private static byte[] pHash(String alg, byte[] secret, byte[] seed, int n) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, alg));
        byte[] out = new byte[n];
        byte[] a = seed;
        for (int off = 0; off < n; ) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] b = mac.doFinal(seed);
            System.arraycopy(b, 0, out, off, Math.min(b.length, n - off));
            off += b.length;
        }
        return out;
    }

    @Test
    void prfIsPMd5XorPSha1OverTheSplitSecret() throws Exception {
        // A 47-byte secret splits into two 24-byte halves that share byte 23: MD5 uses bytes 0 to
        // 23 and SHA-1 uses bytes 23 to 46.
        byte[] secret = fill(47, 5);
        byte[] label = "test label".getBytes();
        byte[] seed = fill(20, 6);
        byte[] labelSeed = new byte[label.length + seed.length];
        System.arraycopy(label, 0, labelSeed, 0, label.length);
        System.arraycopy(seed, 0, labelSeed, label.length, seed.length);
        // 100 bytes take seven 16-byte MD5 blocks and five 20-byte SHA-1 blocks; the two streams
        // are then XORed byte by byte.
        byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 24), labelSeed, 100);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 23, 47), labelSeed, 100);
        for (int i = 0; i < 100; i++)
            expected[i] ^= sha[i];
        assertArrayEquals(expected, MACHashV31.PRF(new SymmetricKey(secret), label, seed, 100, CRYPTO));
    }

    @Test
    void recordMacsFollowTheirFormulas() throws Exception {
        long seq = 0x0102030405060708L;
        byte[] key = fill(20, 7);
        byte[] content = fill(33, 8);
        byte[] seqBytes = { 1, 2, 3, 4, 5, 6, 7, 8 };

        MACHash ssl3 = MACHash.getInstance(2, ProtocolVersion.SSL3, CRYPTO);
        ssl3.setWriteKey(new SymmetricKey(key));
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // SSL 3.0 MAC with SHA-1: hash(key + pad2 + hash(key + pad1 + seq + type + length +
        // content)), where each pad is 40 bytes of 0x36 or 0x5c.
        byte[] pad1 = new byte[40], pad2 = new byte[40];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        sha.update(key);
        sha.update(pad1);
        sha.update(seqBytes);
        // Type 22, then length 33 as two bytes; the SSL 3.0 MAC has no version field.
        sha.update(new byte[] { 22, 0, 33 });
        byte[] inner = sha.digest(content);
        // digest resets the MessageDigest, so the outer hash starts fresh.
        sha.update(key);
        sha.update(pad2);
        assertArrayEquals(sha.digest(inner), ssl3.generateMAC(seq, 22, 33, content));

        MACHash tls = MACHash.getInstance(2, ProtocolVersion.TLS1, CRYPTO);
        tls.setWriteKey(new SymmetricKey(key));
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(key, "HmacSHA1"));
        hmac.update(seqBytes);
        // TLS 1.0 HMAC input: the sequence number, type 22, version 3.1 and length 33 as two
        // bytes, then the content.
        hmac.update(new byte[] { 22, 3, 1, 0, 33 });
        assertArrayEquals(hmac.doFinal(content), tls.generateMAC(seq, 22, 33, content));
    }
}
