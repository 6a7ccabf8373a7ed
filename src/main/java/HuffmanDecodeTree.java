/**
 * Constructs a Huffman tree from the array of code lengths.
 */
final class HuffmanDecodeTree
{
    /**
     * Built once when the class loads, and every caller shares the same two instances.
     */
    static HuffmanDecodeTree fixedLiteralTree,  fixedDistanceTree;
    /**
     * The first 512 slots are indexed by 9 lookahead bits, and subtrees for longer codes follow
     * them. A non-negative entry is symbol << 4 | code length. A negative entry is -(subtree
     * start) << 4 | the length that sized that subtree.
     */
    private short[] table;
    static 
    {
        try 
        {
            // Each length-b code takes 1 << (16 - b) of the 16-bit code space, so these lengths
            // sum to 144*256 + 112*128 + 24*512 + 8*256 = 65536 and pass the completeness check in
            // buildTable.
            byte[] codeLengths = new byte[288];
            int i = 0;
            while (i < 144) 
            {
                codeLengths[i++] = 8;
            }
            while (i < 256) 
            {
                codeLengths[i++] = 9;
            }
            while (i < 280) 
            {
                codeLengths[i++] = 7;
            }
            while (i < 288) 
            {
                codeLengths[i++] = 8;
            }
            fixedLiteralTree = new HuffmanDecodeTree(codeLengths);
            // Thirty-two 5-bit codes fill the space exactly: 32 * 2048 = 65536.
            codeLengths = new byte[32];
            i = 0;
            while (i < 32) 
            {
                codeLengths[i++] = 5;
            }
            fixedDistanceTree = new HuffmanDecodeTree(codeLengths);
        } 
        catch (TreeException ex) 
        {
            // The only TreeException in buildTable is the sum check, and both fixed length sets
            // pass it.
            throw new Error("InflaterHuffmanTree: static tree length illegal");
        }
    }
    
    HuffmanDecodeTree(byte[] codeLengths) throws TreeException
    {
        this.buildTable(codeLengths);
    }
    private void buildTable(byte[] codeLengths) throws TreeException
    {
        // A length of 0 marks an unused symbol and is not counted.
        int[] blCount = new int[16];
        int[] nextCode = new int[16];
        int tableBits = 9;

        for (int i = 0; i < codeLengths.length; i++) 
        {
            int bits = codeLengths[i];
            if (bits > 0) 
            {
                blCount[bits]++;
            }
        }

        // Codes are kept left-aligned in 16 bits, so code ends at 65536 exactly when the lengths
        // form a complete prefix code.
        int code = 0;
        int tableSize = 1 << tableBits;
        for (int bits = 1; bits <= 15; bits++) 
        {
            nextCode[bits] = code;
            code += blCount[bits] << (16 - bits);
            if (bits > tableBits) 
            {
                // The mask 0x1ff80 keeps the 9-bit prefix plus the carry bit. Each prefix used by
                // this length gets 1 << (bits - 9) subtree slots, so two 11-bit prefixes add 8
                // slots.
                int end = code & 0x1ff80;
                tableSize += (end - (nextCode[bits] & 0x1ff80)) >> (16 - bits);
            }
        }

        if (code != 65536) 
        {
            throw new TreeException("Code lengths don't add up properly.");
        }

        /* Now create and fill the extra tables from longest to shortest
         * bit len.  This way the sub trees will be aligned.
         */
        
        table = new short[tableSize];
        int treeptr = 512;
        for (int bits = 15; bits > tableBits; bits--) 
        {
            // Walks code back down through each length's range. Only prefixes that begin inside
            // this range get a subtree, so a prefix shared with a longer length keeps the entry
            // written for that longer length.
            int end = code & 0x1ff80;
            code -= blCount[bits] << (16 - bits);
            int start = code & 0x1ff80;
            for (int i = start; i < end; i += 1 << 7) 
            {
                int rev = BitReverse.reverse(i);
                this.table[rev] = (short)((-treeptr << 4) | bits);
                treeptr += 1 << (bits - tableBits);
            }
        }
        
        // Assigns canonical codes in symbol order from nextCode, reusing code as the current
        // symbol's code.
        for (int i = 0; i < codeLengths.length; i++) 
        {
            int bits = codeLengths[i];
            if (bits == 0) 
            {
                continue;
            }
            code = nextCode[bits];
            int revcode = BitReverse.reverse(code);
            if (bits <= tableBits) 
            {
                // Short codes are copied for every value of the unread high bits. For example, a
                // 7-bit code fills 4 of the 512 slots, each 128 apart.
                do 
                {
                    this.table[revcode] = (short)((i << 4) | bits);
                    revcode += 1 << bits;
                } while (revcode < (1 << tableBits)); 
            } 
            else
            {
                // Finds the subtree made in the first pass for this code's low 9 bits and stores
                // the symbol at each slot whose extra bits match.
                int subTree = this.table[revcode & ((1 << tableBits) - 1)];
                int treeLen  = 1 << (subTree & 15);
                subTree = -(subTree >> 4);
                do
                {
                    this.table[subTree | (revcode >> tableBits)] = (short)((i << 4) | bits);
                    revcode += 1 << bits;
                } 
                while (revcode < treeLen);
            }
            nextCode[bits] = code + (1 << (16 - bits));
        }        
    }
    
    final int decodeSymbol(BitInput input) 
    {
        // Bits are consumed only by skipBits with the matched length, so these reads serve as
        // lookahead. A negative result is treated as too few bits.
        int lookahead = input.readBits(9); // lookahead
        if (lookahead >= 0)
        {
            short sym = this.table[lookahead];
            if (sym >= 0) 
            {
                // direct entry: symbol and code length
                input.skipBits(sym & 15);
                return sym >> 4;
            }

            // negative entry points to a subtree for codes longer than 9 bits
            int treeptr = -(sym >> 4);
            // Reads as many bits as the subtree's longest length; the bits after the first 9
            // select the slot.
            lookahead = input.readBits(sym & 15);
            if(lookahead >= 0)
            {
                sym = this.table[treeptr | (lookahead >> 9)];
                input.skipBits(sym & 15);
                return sym >> 4;    //  real sym
            }

            // not enough input for the full code: use the buffered bits
            int avail = input.bufferedBits();
            lookahead = input.readBits(avail);
            sym = this.table[treeptr | (lookahead >> 9)];
            if ((sym & 15) <= avail)
            {
                input.skipBits(sym & 15);
                return sym >> 4;
            }
            return -1;
        }

        /* Fewer than 9 bits available: decode with the buffered bits.
         */
        int avail = input.bufferedBits();
        lookahead = input.readBits(avail);
        short sym = this.table[lookahead];
        if  (sym >= 0 && (sym & 15) <= avail) 
        {
            input.skipBits(sym & 15);
            return sym >> 4;		// real sym
        }
        else 
        {
            return -1;			/* invalid huffman code */
        }

    }
}
