/**
 * Reads a byte range least significant bit first, as deflate packs its bits.
 */
final class BitInput {
    private final byte[] data;
    private int pos;
    private final int end;
    private int buffer;
    private int count;

    BitInput(byte[] data, int offset, int length) {
        this.data = data;
        pos = offset;
        end = offset + length;
    }

    // Looks ahead n bits (at most 16) without using them; -1 when fewer are left.
    int readBits(int n) {
        while (count < n && pos < end) {
            // New bytes go above the bits already held, so the oldest bit stays at bit 0.
            buffer |= (data[pos++] & 0xFF) << count;
            count += 8;
        }
        return count < n ? -1 : buffer & ((1 << n) - 1);
    }

    /**
     * Call this only after readBits(n) returned 0 or more; otherwise count goes negative.
     */
    void skipBits(int n) {
        buffer >>>= n;
        count -= n;
    }

    /**
     * Bytes enter whole, so count & 7 is the number of bits left in the byte being read.
     */
    int bufferedBits() {
        return count;
    }
}
