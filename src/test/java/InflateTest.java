/*
 * Tests InflateDecoder on raw deflate streams from java.util.zip's Deflater with nowrap set, so
 * there is no zlib header. Each round trip also checks the first block's type, covering fixed,
 * dynamic and stored blocks. Four broken streams must each raise IOException. Adler32Checksum must
 * give the same value as java.util.zip.Adler32.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflateTest {
    private static byte[] deflate(byte[] data, int level) {
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        // The buffer is larger than the input with room for block headers, so one deflate call
        // after finish is relied on to write the whole stream.
        byte[] buffer = new byte[data.length * 2 + 64];
        int n = deflater.deflate(buffer);
        byte[] result = new byte[n];
        System.arraycopy(buffer, 0, result, 0, n);
        return result;
    }

    // Inflates a stream and checks the type of its first block (0 stored, 1 fixed, 2 dynamic).
    private static void roundTrip(byte[] data, int level, int blockType) throws IOException {
        byte[] packed = deflate(data, level);
        // Deflate packs bits from the low end: bit 0 is the final-block flag and bits 1-2 the
        // block type, so a first byte of 5 gives (5 >> 1) & 3 = 2.
        assertEquals(blockType, (packed[0] >> 1) & 3);
        assertArrayEquals(data, new InflateDecoder(packed, 0, packed.length).inflate());
    }

    private static byte[] varied(int n) {
        // Words repeat for matches; skewed random bytes give long codes.
        Random random = new Random(7);
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            // nextInt(1 + nextInt(255)) favours small values, so byte frequencies are uneven and
            // give long codes.
            sb.append(random.nextBoolean() ? "tarjima " : "fayl ").append((char) random.nextInt(1 + random.nextInt(255)));
        }
        return sb.substring(0, n).getBytes();
    }

    @Test
    public void fixedBlock() throws IOException {
        roundTrip("Salom dunyo, salom salom!".getBytes(), Deflater.DEFAULT_COMPRESSION, 1);
    }

    @Test
    public void dynamicBlocks() throws IOException {
        roundTrip(varied(100000), Deflater.DEFAULT_COMPRESSION, 2);
    }

    @Test
    public void storedBlocks() throws IOException {
        // 70000 bytes is more than one stored block can hold (65535), so several stored blocks
        // must be joined.
        roundTrip(varied(70000), Deflater.NO_COMPRESSION, 0);
    }

    @Test
    public void corruptStreamsFail() {
        byte[] good = deflate(varied(5000), Deflater.DEFAULT_COMPRESSION);
        // Half of a valid stream ends inside a block.
        byte[] truncated = new byte[good.length / 2];
        System.arraycopy(good, 0, truncated, 0, truncated.length);
        byte[][] bad = {
            truncated,
            {7}, // reserved block type 3
            {1, 2, 0, 0, 0}, // stored LEN 2 with a wrong NLEN
            {3, 2, 0}, // fixed: length 3 at distance 1 before any output
        };
        for (byte[] data : bad) {
            try {
                new InflateDecoder(data, 0, data.length).inflate();
                fail("no exception");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void adler32MatchesJavaUtilZip() {
        byte[] data = varied(10000);
        Adler32Checksum checksum = new Adler32Checksum();
        checksum.update(data, 0, data.length);
        Adler32 expected = new Adler32();
        expected.update(data);
        assertEquals(expected.getValue(), checksum.getValue());
    }
}
