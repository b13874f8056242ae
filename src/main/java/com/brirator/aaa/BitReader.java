/*
 * Pulls bits one at a time from a byte source, refilling a 16-bit word whenever it runs out.
 * Multi-bit values and Huffman symbols are built on readBit. readByte reads straight from the
 * source, so bits still held in the word are not consumed by it.
 */
package com.brirator.aaa;

/** Reads the bits of BrotliDecoder's input: 16-bit little-endian words, each from its highest bit down. */
public class BitReader {
    public final ByteArraySource input;
    private int word, bitsLeft;

    public BitReader(ByteArraySource input) {
        this.input = input;
    }

    public boolean readBit() {
        if (bitsLeft == 0) {
            // The low byte comes first: bytes 0x34 then 0x12 give the word 0x1234.
            word = input.read() | input.read() << 8;
            bitsLeft = 16;
        }
        return (word >> --bitsLeft & 1) != 0;
    }

    public int readBits(int count) {
        int value = 0;
        // Earlier bits land higher, so bits 1, 0, 1 give 5.
        for (int i = 0; i < count; i++) value = value << 1 | (readBit() ? 1 : 0);
        return value;
    }

    public int readSymbol(HuffmanTree tree) {
        return tree.decode(this);
    }

    /** Drops the rest of the current word. */
    public void alignToByte() {
        bitsLeft = 0;
    }

    public int readByte() {
        return input.read();
    }
}
