import java.io.IOException;

/**
 * Decodes a raw deflate stream (RFC 1951): stored, fixed and dynamic Huffman blocks.
 */
final class InflateDecoder {
    // Order in which the code length code lengths are sent.
    private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private final BitInput input;
    private byte[] out;
    private int outLength;

    InflateDecoder(byte[] data, int offset, int length) {
        input = new BitInput(data, offset, length);
        // The first guess is twice the compressed length plus 64. put doubles the buffer when it
        // is full, and its size is never 0.
        out = new byte[length * 2 + 64];
    }

    // Decodes up to the final block; the result has exactly the decoded length.
    byte[] inflate() throws IOException {
        int last;
        do {
            // Block header: the final flag, then the 2-bit type.
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                // Stored: skip to the byte boundary, then LEN, NLEN and LEN raw bytes.
                input.skipBits(input.bufferedBits() & 7);
                int len = bits(16);
                // NLEN must be the one's complement of LEN.
                check(len == (bits(16) ^ 0xFFFF));
                while (len-- > 0) {
                    // Reading through bits(8) keeps whole bytes that are already buffered in
                    // order.
                    put(bits(8));
                }
            } else if (type == 1) {
                codes(HuffmanDecodeTree.fixedLiteralTree, HuffmanDecodeTree.fixedDistanceTree);
            } else {
                // Type 3 is reserved and rejected.
                check(type == 2);
                dynamic();
            }
        } while (last == 0);
        byte[] result = new byte[outLength];
        System.arraycopy(out, 0, result, 0, outLength);
        return result;
    }

    private void dynamic() throws IOException {
        // Counts are sent minus their base: 257 plus up to 31 literal lengths, 1 plus up to 31
        // distance lengths, 4 plus up to 15 code length codes.
        int literals = bits(5) + 257;
        // Both tables are read as one sequence, since a repeat may cross between them; they are
        // split below.
        byte[] lengths = new byte[literals + bits(5) + 1];
        int codeCount = bits(4) + 4;
        byte[] codeLengths = new byte[19];
        for (int i = 0; i < codeCount; i++) {
            // Code length codes that are not sent stay 0.
            codeLengths[ORDER[i]] = (byte) bits(3);
        }
        HuffmanDecodeTree codeTree = new HuffmanDecodeTree(codeLengths);
        int i = 0;
        while (i < lengths.length) {
            int sym = symbol(codeTree);
            if (sym < 16) {
                lengths[i++] = (byte) sym;
                continue;
            }
            // 16 repeats the previous length 3-6 times, 17 and 18 give runs of zeros.
            byte value = 0;
            int n;
            if (sym == 16) {
                // Symbol 16 needs a previous length to repeat.
                check(i > 0);
                value = lengths[i - 1];
                n = 3 + bits(2);
            } else {
                // 17 gives 3-10 zeros, 18 gives 11-138.
                n = sym == 17 ? 3 + bits(3) : 11 + bits(7);
            }
            // A run may not pass the declared count.
            check(i + n <= lengths.length);
            while (n-- > 0) {
                lengths[i++] = value;
            }
        }
        byte[] distLengths = new byte[lengths.length - literals];
        System.arraycopy(lengths, literals, distLengths, 0, distLengths.length);
        byte[] litLengths = new byte[literals];
        System.arraycopy(lengths, 0, litLengths, 0, literals);
        codes(new HuffmanDecodeTree(litLengths), new HuffmanDecodeTree(distLengths));
    }

    // Decodes literals and length/distance pairs up to the end-of-block symbol.
    private void codes(HuffmanDecodeTree literals, HuffmanDecodeTree distances) throws IOException {
        int sym;
        while ((sym = symbol(literals)) != 256) {
            if (sym < 256) {
                put(sym);
                continue;
            }
            // Length codes 265..284 carry (code - 261) / 4 extra bits; 285 means 258.
            int code = sym - 257;
            // Symbols 286 and 287 are invalid.
            check(code < 29);
            // Codes 0..7 give lengths 3..10. Example: code 8 (symbol 265) has 1 extra bit and base
            // (4 << 1) + 3 = 11, so 11-12.
            int length = code + 3;
            if (code == 28) {
                length = 258;
            } else if (code >= 8) {
                int extra = (code >> 2) - 1;
                length = ((4 + (code & 3)) << extra) + 3 + bits(extra);
            }
            // Distance codes 4..29 carry code / 2 - 1 extra bits.
            code = symbol(distances);
            check(code < 30);
            int distance = code + 1;
            if (code >= 4) {
                int extra = (code >> 1) - 1;
                // Example: code 4 has 1 extra bit and base (2 << 1) + 1 = 5, so 5-6; code 29 gives
                // 24577-32768.
                distance = ((2 + (code & 1)) << extra) + 1 + bits(extra);
            }
            // The whole output serves as the window; a distance may not reach before its start.
            check(distance <= outLength);
            while (length-- > 0) {
                // Copying byte by byte lets the length exceed the distance: distance 1 repeats the
                // last byte.
                put(out[outLength - distance]);
            }
        }
    }

    private int bits(int n) throws IOException {
        int value = input.readBits(n);
        // readBits gives -1 when the input runs out.
        check(value >= 0);
        input.skipBits(n);
        return value;
    }

    private int symbol(HuffmanDecodeTree tree) throws IOException {
        int sym = tree.decodeSymbol(input);
        check(sym >= 0);
        return sym;
    }

    private void put(int b) {
        if (outLength == out.length) {
            byte[] bigger = new byte[outLength * 2];
            System.arraycopy(out, 0, bigger, 0, outLength);
            out = bigger;
        }
        out[outLength++] = (byte) b;
    }

    private static void check(boolean ok) throws IOException {
        if (!ok) {
            throw new IOException("Bad deflate data");
        }
    }
}
