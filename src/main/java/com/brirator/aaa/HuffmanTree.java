/*
 * Decodes canonical Huffman codes of up to 32 bits. The constructor counts the codes of each
 * length and lists the used symbols by length, then by number. decode extends the code one bit per
 * length until the code falls in that length's range.
 */
package com.brirator.aaa;

/** A canonical Huffman code made from the code length of each symbol (0: unused). */
public class HuffmanTree {
    private final int[] counts = new int[33];
    private final int[] symbols;

    private HuffmanTree(int[] lengths) {
        int n = 0;
        for (int length : lengths) if (length > 0) {
            counts[length]++;
            n++;
        }
        symbols = new int[n];
        int[] offsets = new int[33];
        // offsets[len] becomes the index in symbols where the codes of that length start.
        for (int len = 1; len < 32; len++) offsets[len + 1] = offsets[len] + counts[len];
        for (int symbol = 0; symbol < lengths.length; symbol++) if (lengths[symbol] > 0) symbols[offsets[lengths[symbol]]++] = symbol;
    }

    public static HuffmanTree fromCodeLengths(int[] lengths) {
        return new HuffmanTree(lengths);
    }

    /** Reads one code from the reader, bit by bit, and returns its symbol. */
    int decode(BitReader reader) {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 33; len++) {
            code |= reader.readBit() ? 1 : 0;
            // first is the smallest code of this length, so codes from first up to
            // first+counts[len]-1 map straight to symbols; e.g. lengths {2,1,2} give symbols
            // {1,0,2}, and bit 0 decodes to 1, bits 10 to 0, bits 11 to 2.
            if (code - first < counts[len]) return symbols[index + code - first];
            index += counts[len];
            first = (first + counts[len]) << 1;
            code <<= 1;
        }
        throw new IllegalStateException("Bad Huffman code");
    }
}
