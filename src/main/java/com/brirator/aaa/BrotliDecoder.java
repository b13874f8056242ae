package com.brirator.aaa;

/**
 * Decodes a bit-packed stream of blocks into a caller-supplied byte array. Code lengths are
 * delta-coded against the lengths already stored, so the trees of one decompress call depend on
 * every block read before.
 */
public class BrotliDecoder {

    /**
     * The number of code lengths codes.
     */
    public static final int CODE_LENGTH_CODE_COUNT = 20;
    /**
     * The number of bits that are used to store a code length.
     */
    public static final int CODE_LENGTH_BITS = 4;

    /**
     * Symbols of literalTree below this value are output bytes; the rest start a match.
     */
    public static final int LITERAL_ALPHABET_SIZE = 256;
    /**
     * Number of lengths read for insertCopyTree, whose symbols are added to 7 to extend a match
     * length.
     */
    public static final int COMMAND_ALPHABET_SIZE = 249;
    public static final int BLOCK_TYPE_BITS = 3;
    public static final int SIMPLE_PREFIX_BITS = 8;
    public static final int NIBBLE_BITS = 7;
    public static final int BLOCK_COUNT_BITS = 2;

    /**
     * Number of extra bits to read for each position slot.
     */
    public static int[] EXTRA_BITS_TABLE = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14,
            15, 15, 16, 16, 17, 17, 17, 17, 17,
            17, 17, 17, 17, 17, 17, 17, 17, 17, 17};
    /**
     * Maps from a position slot to the beginning of a range of values.
     */
    public static int[] BASE_VALUES_TABLE = {0, 1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128,
            192, 256, 384, 512, 768, 1024, 1536, 2048, 3072, 4096, 6144,
            8192, 12288, 16384, 24576, 32768, 49152, 65536, 98304, 131072,
            196608, 262144, 393216, 524288, 655360, 786432, 917504, 1048576,
            1179648, 1310720, 1441792, 1572864, 1703936, 1835008, 1966080,
            2097152};

    /**
     * Created anew by each decompress call over the given input array.
     */
    private BitReader bitReader;

    /**
     * The index in the output array at which decompression stops.
     */
    private int outputEnd;

    /**
     * The number of position slots needed to cover the window size.
     */
    public int windowBits;

    /**
     * The size of the main tree alphabet: 256 literals plus 8 symbols per position slot.
     */
    public int maxDistance;
    /**
     * The window size given to the constructor.
     */
    public int windowSize;

    /**
     * The three most recent match distances.
     */
    int lastDistance;
    int secondLastDistance;
    int thirdLastDistance;

    /**
     * Set from the first input bit; when true, a 32-bit size follows it.
     */
    public boolean hasMetadataHeader;
    /**
     * The size read from the header, if present.
     */
    public long declaredSize;

    /**
     * The type of the current block.
     */
    public MetaBlockType blockType;
    /**
     * The decoded length of the current block.
     */
    public int metaBlockLength;

    /**
     * Decodes literal bytes (symbols 0..255) and match headers (256 and up).
     */
    public HuffmanTree literalTree;
    /**
     * Extends a match length whose low three bits are all set.
     */
    public HuffmanTree insertCopyTree;
    /**
     * The aligned offset tree.
     */
    public HuffmanTree distanceTree;

    /**
     * The code lengths of the main tree. This array is reused.
     */
    public int[] codeLengths;
    /**
     * The code lengths of the length tree. This array is reused.
     */
    public int[] commandLengths;
    /**
     * The output offset at which decompression started.
     */
    private int startOffset;
    /**
     * The current write position in the output array.
     */
    private int pos;
    /**
     * The number of output bytes after which the bit reader is realigned.
     */
    public int ringBufferSize;

    /**
     * Declaration order matters: the 3-bit type read from input indexes values(), so 0..3 map to
     * these constants and 4..7 are rejected.
     */
    public enum MetaBlockType {
        undefined,
        verbatim,
        // Compressed with an additional aligned offset tree.
        alignOffset,
        uncompressed,

    }


    public BrotliDecoder(int windowSize, long ringBufferSize) {
        this.windowSize = windowSize;
        // Stops at the first slot whose base value reaches windowSize. Example: windowSize 1000
        // stops at slot 20 (base 1024), so maxDistance is 20 * 8 + 256 = 416. A windowSize above
        // 2097152 runs past the table and throws ArrayIndexOutOfBoundsException.
        for (; this.windowSize > BASE_VALUES_TABLE[this.windowBits]; this.windowBits++) ;
        this.maxDistance = this.windowBits * 8 + LITERAL_ALPHABET_SIZE;
        // Narrowed to int. A value of 0 makes the realignment check divide by zero once any output
        // is written.
        this.ringBufferSize = (int) ringBufferSize;


    }

    public static void debugLog(String message) {
        System.out.println(message);
    }

    /**
     * Read the aligned offset tree from the input.
     */
    private void readDistanceCodeTree() {
        // Eight 3-bit lengths, one for each value of the low three distance bits.
        int[] prefixLengths = new int[8];
        for (int i = 0; i < 8; ++i) {
            prefixLengths[i] = bitReader.readBits(3);
        }
        distanceTree = HuffmanTree.fromCodeLengths(prefixLengths);

    }

    private void readInsertCopyTree() {
        HuffmanTree codeLengthTreeipy = readCodeLengthTree();
        // Lengths are deltas against commandLengths, which persists across the blocks of one
        // decompress call.
        readCodeLengths(commandLengths, 0, COMMAND_ALPHABET_SIZE, codeLengthTreeipy);
        insertCopyTree = HuffmanTree.fromCodeLengths(commandLengths);
    }

    private void readLiteralTrees() {
        HuffmanTree codeLengthTreeLiteral1 = readCodeLengthTree();
        // Both passes write into the shared codeLengths, each with its own pre-tree: first the 256
        // literals, then the windowBits * 8 match symbols.
        readCodeLengths(codeLengths, 0, LITERAL_ALPHABET_SIZE, codeLengthTreeLiteral1);

        HuffmanTree codeLengthTreeLiteral2 = readCodeLengthTree();
        readCodeLengths(codeLengths, LITERAL_ALPHABET_SIZE, codeLengths.length - LITERAL_ALPHABET_SIZE, codeLengthTreeLiteral2);

        literalTree = HuffmanTree.fromCodeLengths(codeLengths);
    }

    private HuffmanTree readCodeLengthTree() {
        // Twenty 4-bit lengths in plain symbol order, so pre-tree symbols are 0..19.
        int[] CODE_LENGTH_CODE_ORDER = new int[CODE_LENGTH_CODE_COUNT];
        for (int i = 0; i < CODE_LENGTH_CODE_COUNT; ++i) {
            CODE_LENGTH_CODE_ORDER[i] = bitReader.readBits(CODE_LENGTH_BITS);
        }
        HuffmanTree reb = HuffmanTree.fromCodeLengths(CODE_LENGTH_CODE_ORDER);
        return reb;
    }

    /**
     * <p>Read code lengths into <code>codeLengths</code>, each one coded as a delta against the
     * value already stored there.
     *
     * @param codeLengths        the array to which the code lengths are written to.
     * @param offset             the initial offset in the array <code>codeLengths</code>.
     * @param numberOfCodeLEngth the amount of code lengths to read.
     * @param level0Tree         the pre-tree used to decode the code lengths. Can be the one
     *                           returned by <code>readCodeLengthTree</code>.
     */
    private void readCodeLengths(int[] codeLengths, int offset, int numberOfCodeLEngth, HuffmanTree level0Tree) {
        int symbol = 0;
        int i = offset;
        while (i < offset + numberOfCodeLEngth) {
            symbol = bitReader.readSymbol(level0Tree);
            // Guards single writes; runs are checked whole by checkRun before any slot changes.
            if (i >= codeLengths.length) {
                throw new IllegalStateException("Code lengths exceed table size");
            }
            // Example: stored length 5 and symbol 7 give (5 + 17 - 7) % 17 = 15. Symbol 0 keeps
            // the length, and results stay in 0..16.
            if (symbol < 17) {
                // Plain length, coded as a difference from the previous length modulo 17.
                codeLengths[i] = (codeLengths[i] + 17 - symbol) % 17;
                i++;
            } else if (symbol == 17) {
                // Run of 4 to 19 zeros.
                int repeat = bitReader.readBits(4) + 4;
                checkRun(codeLengths, i, repeat);
                for (int j = 0; j < repeat; ++j) {
                    codeLengths[i] = 0;
                    ++i;
                }

            } else if (symbol == 18) {
                // Run of 20 to 51 zeros.
                int repeat = bitReader.readBits(5) + 20;
                checkRun(codeLengths, i, repeat);
                for (int j = 0; j < repeat; ++j) {
                    codeLengths[i] = 0;
                    ++i;
                }
            }
            // The branches above exclude 19, so at most one branch runs per symbol.
            if (symbol == 19) {
                // Run of 4 or 5 copies of the same delta-coded length.
                int repeat = 4 + bitReader.readBits(1);
                checkRun(codeLengths, i, repeat);
                int level2Symbol = bitReader.readSymbol(level0Tree);
                // The delta applies to the run's first slot, and that one result fills every slot
                // of the run.
                int value = (codeLengths[i] + 17 - level2Symbol) % 17;
                for (int j = 0; j < repeat; ++j) {
                    codeLengths[i] = value;
                    ++i;
                }
            }


        }
    }

    /**
     * Rejects a run that would pass the end of the array before anything is written.
     */
    private static void checkRun(int[] codeLengths, int index, int repeat) {
        if (index + repeat > codeLengths.length) {
            throw new IllegalStateException("Code lengths exceed table size");
        }
    }

    public void decompress(byte[] in, int inLen, byte[] out, int offset, int length) {
        this.bitReader = new BitReader(new ByteArraySource(in));
        this.hasMetadataHeader = this.bitReader.readBit();
        if (this.hasMetadataHeader) {
            this.declaredSize = this.bitReader.readBits(32);
        }
        // Fresh zeroed arrays per call, so the first block's deltas start from zero.
        this.codeLengths = new int[maxDistance];
        this.commandLengths = new int[COMMAND_ALPHABET_SIZE];
        // The history starts at 1, so a leading repeat match copies the previous byte.
        this.lastDistance = 1;
        this.secondLastDistance = 1;
        this.thirdLastDistance = 1;

        this.startOffset = offset;
        this.pos = offset;
        this.outputEnd = offset + length;
        // Only decode while at least two bytes of input remain.
        while (pos < outputEnd && inLen - this.bitReader.input.getPosition() > 1L) {
            this.decodeMetaBlock(out);
        }
    }

    public void decodeMetaBlock(byte[] out) {

        // Block type and block length
        int typeIndex = bitReader.readBits(3);
        MetaBlockType[] types = MetaBlockType.values();
        if (typeIndex < 0 || typeIndex >= types.length) {
            throw new IllegalStateException("Invalid block type: " + typeIndex);
        }
        blockType = types[typeIndex];
        // Up to 16777215 bytes. Checked against outputEnd up front only for uncompressed blocks;
        // otherwise each write is checked.
        this.metaBlockLength = bitReader.readBits(24);

        // Trees are read in stream order: the aligned offset tree, then literal, then insert/copy.
        // Undefined blocks read none and keep the trees last read.
        switch (blockType) {
            case alignOffset:
                readDistanceCodeTree();
                // The remaining trees are the same as for verbatim blocks.
            case verbatim:
                readLiteralTrees();
                readInsertCopyTree();
                break;
            default:
                break;
        }

        // The end index of the current block
        int end = this.pos + this.metaBlockLength;

        if (this.blockType == MetaBlockType.uncompressed) {
            // Skip padding bits until the next byte
            bitReader.alignToByte();

            // Read the three recent distances stored in the block header
            this.lastDistance = bitReader.readBits(32);
            this.secondLastDistance = bitReader.readBits(32);
            this.thirdLastDistance = bitReader.readBits(32);

            // Checked before copying, so an oversized block fails without partial output.
            if (end < this.pos || end > this.outputEnd) {
                throw new IllegalStateException("Block length exceeds output size");
            }
            while (this.pos < end) {
                int nn = bitReader.readByte();
                out[this.pos] = (byte) nn;
                this.pos++;
            }

        } else {
            int distance;

            while (pos < end) {
                // Realigns to a byte every ringBufferSize output bytes counted from startOffset.
                // Only a symbol boundary landing exactly on a multiple triggers it; a match that
                // steps over one does not.
                if (pos > this.startOffset && (pos - this.startOffset) % this.ringBufferSize == 0) {
                    this.bitReader.alignToByte();
                }
                int symbol = this.bitReader.readSymbol(literalTree);
                if (symbol < 256) {
                    if (this.pos >= this.outputEnd) {
                        throw new IllegalStateException("Output exceeds requested length");
                    }
                    out[this.pos++] = (byte) symbol;

                } else {
                    symbol -= 256;
                    // Example: symbol 299 gives 43, length code 3 (copyLen 5) and slot 5. Code 7
                    // adds an insertCopyTree symbol, so copyLen is then at least 9.
                    int insAndCopyLen = symbol & 0x07;
                    if (insAndCopyLen == 7) {
                        insAndCopyLen += this.bitReader.readSymbol(insertCopyTree);
                    }
                    int copyLen = insAndCopyLen + 2;
                    int distSymbol = symbol >> 3;

                    // Slot 0 leaves the history alone, slot 1 swaps the first two entries, and
                    // slot 2 swaps the first and third.
                    switch (distSymbol) {
                        case 0:
                            distance = lastDistance;
                            break;
                        case 1:
                            distance = secondLastDistance;
                            secondLastDistance = lastDistance;
                            lastDistance = distance;
                            break;
                        case 2:
                            distance = thirdLastDistance;
                            thirdLastDistance = lastDistance;
                            lastDistance = distance;
                            break;
                        default: {
                            // Slots tile the value range: base[i] + (1 << extra[i]) equals base[i
                            // + 1]. For example, slot 5 covers 6..7.
                            int extraBits = EXTRA_BITS_TABLE[distSymbol];
                            // Every type other than verbatim, undefined included, takes the
                            // aligned path using the distanceTree last read.
                            if (blockType == MetaBlockType.verbatim) {
                                int extra = (extraBits == 0) ? 0 : this.bitReader.readBits(extraBits);
                                distance = BASE_VALUES_TABLE[distSymbol] + extra;
                            } else {
                                // The lowest three bits come from the aligned offset tree.
                                int offset = extraBits > 3 ? (this.bitReader.readBits(extraBits - 3) << 3) + this.bitReader.readSymbol(distanceTree) :

                                        extraBits == 3 ? this.bitReader.readSymbol(this.distanceTree) :
                                                extraBits > 0 ? this.bitReader.readBits(extraBits) : 0;
                                // Example: slot 12 (base 64, 5 extra bits) with raw bits 2 and
                                // tree symbol 5 gives 64 + (2 << 3) + 5 = 85.
                                distance = BASE_VALUES_TABLE[distSymbol] + offset;
                            }
                            // New distances are offset by 2, so slot 3 yields distance 1. The
                            // result is pushed onto the history.
                            distance -= 2;
                            thirdLastDistance = secondLastDistance;
                            secondLastDistance = lastDistance;
                            lastDistance = distance;
                        }
                    }
                    int dst = this.pos;
                    int src = dst - distance;
                    // A match may not reach before this call's first output byte.
                    if (distance <= 0 || src < this.startOffset) {
                        throw new IllegalStateException("Invalid match distance: " + distance);
                    }
                    // A match may run past the block end but not past outputEnd; the next block
                    // then starts at the advanced pos.
                    if (copyLen > this.outputEnd - dst) {
                        throw new IllegalStateException("Output exceeds requested length");
                    }
                    // Byte-by-byte forward copy: when distance < copyLen it reads bytes it just
                    // wrote, so distance 1 with length 4 repeats one byte four times.
                    // System.arraycopy would not repeat them.
                    for (int i = 0; i < copyLen; ++i) {
                        out[dst + i] = out[src + i];
                    }
                    this.pos += copyLen;
                }

            }
        }
    }
}
