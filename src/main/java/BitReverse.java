final class BitReverse {
    // Reverses the low 16 bits of value, so bit 15 becomes bit 0.
    static int reverse(int value) {
        // Example: 1 gives 0x8000; bits above 15 are dropped.
        int result = 0;
        for (int i = 0; i < 16; i++) {
            result = (result << 1) | (value & 1);
            value >>= 1;
        }
        return result;
    }
}
