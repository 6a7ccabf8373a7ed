/**
 * Computes an Adler-32 checksum incrementally. The state packs the running byte sum s1 in its low
 * 16 bits and the sum of sums s2 in its high 16 bits, starting from s1 = 1 and s2 = 0, so update
 * can be called again on consecutive buffers before getValue reads the result.
 */
public final class Adler32Checksum {
    private int checksum = 1;

    public Adler32Checksum() {
        this.checksum = 1;
    }

    public final void reset() {
        this.checksum = 1;
    }

    public final void update(byte[] data, int offset, int length) {
        // Unpacks the saved state so the new bytes continue the sums left by the previous update
        // or reset.
        int s1 = this.checksum & 0xFFFF;
        int s2 = this.checksum >>> 16;
        while (length > 0) {
            // Reduce modulo 65521 in blocks so the sums cannot overflow
            int k = 3800;
            if (k > length) {
                k = length;
            }
            length -= k;
            while (--k >= 0) {
                s1 += data[offset++] & 0xFF;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        this.checksum = (s2 << 16) | s1;
    }

    public final long getValue() {
        // Masks into a long so a state whose s2 has its top bit set still reads as a non-negative
        // value.
        return this.checksum & 0xFFFFFFFFL;
    }
}
