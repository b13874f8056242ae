/*
 * Opens a CHM file and gives access to the files inside it by path. ChmFile parses the ITSF header
 * and walks every PMGL directory chunk into a path-to-entry map. It reads an entry straight from
 * section 0, or for section 1 opens the LZX control data and reset table on first use and decodes
 * the frames covering the requested range. ChmReader's constructor reads #SYSTEM for the language,
 * contents file, start page and title, and falls back to the last .hhc entry. Lzx keeps its window
 * and trees across frames until a reset point, so frames must be decoded in order from one.
 */
package com.brirator.aaa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads a CHM (Microsoft Compiled HTML Help) file: the ITSF header, the ITSP directory of PMGL
 * chunks listing every file, the uncompressed content section 0 and the LZX-compressed section 1
 * (MSCompressed, read through its control data and reset table), the #SYSTEM file with the start
 * page, the contents file and the language, and the sitemap (.hhc) of the contents.
 */
public class ChmReader {
    public ChmFile chmFile;
    private final String outDir;
    private final Info info = new Info();
    private String contentsFile;

    public static class Info {
        /**
         * The start page stays "/index.htm" when #SYSTEM has no start-page record.
         */
        public String startPage = "/index.htm", title;
    }

    public ChmReader(String chmPath, String outDir) throws IOException {
        this.outDir = outDir;
        chmFile = new ChmFile(chmPath);
        ChmEntry system = chmFile.getEntry("/#SYSTEM");
        if (system != null) {
            byte[] b = chmFile.read(system);
            // #SYSTEM begins with a 4-byte version, followed by records of a 16-bit code, a 16-bit
            // length and the data, all little-endian; the loop stops at a truncated record.
            for (int p = 4; p + 4 <= b.length; ) {
                int code = u16(b, p), len = u16(b, p + 2);
                p += 4;
                if (p + len > b.length) break;
                // The language record updates lcid before any later string record is decoded, so
                // later strings use its charset, while earlier ones used the header's language.
                if (code == 4 && len >= 4) chmFile.lcid = (int) u32(b, p);
                String value = len > 0 ? new String(b, p, len, chmFile.charset()).replace("\0", "").trim() : "";
                if (code == 0 && value.length() > 0) contentsFile = normalize(value);
                if (code == 2 && value.length() > 0) info.startPage = normalize(value);
                if (code == 3) info.title = value;
                p += len;
            }
        }
        // A missing or unknown contents file is replaced by the last entry ending in ".hhc" in
        // directory order; with none, hasContents() is false.
        if (contentsFile == null || chmFile.getEntry(contentsFile) == null) {
            contentsFile = null;
            for (ChmEntry e : chmFile.getEntries())
                if (e.path.toLowerCase().endsWith(".hhc")) contentsFile = e.path;
        }
    }

    /** "dir\page.htm#a" as an entry path "/dir/page.htm". */
    static String normalize(String path) {
        path = path.replace('\\', '/').trim();
        // Example: "dir\\page.htm#a" becomes "/dir/page.htm"; an empty path stays empty.
        if (path.indexOf('#') != -1) path = path.substring(0, path.indexOf('#'));
        if (path.length() > 0 && !path.startsWith("/")) path = "/" + path;
        return path;
    }

    public Info getInfo() {
        return info;
    }

    public boolean hasContents() {
        return contentsFile != null;
    }

    public ChmContents getContents() throws IOException {
        // Call this only when hasContents() is true; the sitemap text is decoded with the book's
        // language charset.
        return new ChmContents(new String(chmFile.read(chmFile.getEntry(contentsFile)), chmFile.getEncoding()), chmFile);
    }

    public String getOutputPath(String name) {
        // ".." components are replaced by empty ones: "../x.htm" normalizes to "/../x.htm" and
        // then becomes "//x.htm" after outDir.
        return outDir + normalize(name).replaceAll("(^|/)\\.\\.(?=/|$)", "$1");
    }

    /** Writes a file of the book to toFile; an unknown name or a read error is an unchecked exception. */
    public void extract(String name, String toFile) {
        ChmEntry entry = chmFile.getEntry(name);
        if (entry == null) throw new IllegalArgumentException("Not in the CHM file: " + name);
        try {
            byte[] data = chmFile.read(entry);
            new File(toFile).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(toFile);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() throws IOException {
        chmFile.close();
    }

    static int u16(byte[] b, int p) {
        // Little-endian 16-bit value: bytes 34 12 give 0x1234.
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
    }

    static long u32(byte[] b, int p) {
        // The high half is widened to long before shifting, so bytes 01 00 00 80 give 0x80000001
        // as a positive long.
        return u16(b, p) | (long) u16(b, p + 2) << 16;
    }

    static long u64(byte[] b, int p) {
        return u32(b, p) | u32(b, p + 4) << 32;
    }

    /** The archive: its directory of files and the two content sections. */
    public static class ChmFile {
        private final RandomAccessFile file;
        /**
         * A LinkedHashMap keeps directory order, which getEntries and the ".hhc" fallback depend
         * on.
         */
        private final LinkedHashMap<String, ChmEntry> entries = new LinkedHashMap<String, ChmEntry>();
        private long contentOffset;
        /**
         * Starts from the header and may be overwritten by the #SYSTEM language record.
         */
        int lcid;
        // section 1 (MSCompressed)
        private long[] resetTable;
        /**
         * Filled by openCompressedSection; a null resetTable means section 1 is not opened yet.
         */
        private long compressedStart, compressedLength, uncompressedLength, blockLength;
        private int resetBlocks, windowBits;

        ChmFile(String path) throws IOException {
            file = new RandomAccessFile(path, "r");
            boolean ok = false;
            try {
                // bytes() zero-fills anything past the end of the file, so a short file fails the
                // signature check instead of throwing at end of file.
                byte[] h = bytes(0, 0x60);
                if (h[0] != 'I' || h[1] != 'T' || h[2] != 'S' || h[3] != 'F') throw new IOException("Not a CHM file: " + path);
                lcid = (int) u32(h, 0x14);
                long dirOffset = u64(h, 0x48), dirLength = u64(h, 0x50);
                // Headers of version 3 or later store the content offset at 0x58; older ones have
                // the content directly after the directory.
                contentOffset = u32(h, 4) >= 3 ? u64(h, 0x58) : dirOffset + dirLength;

                byte[] d = bytes(dirOffset, 0x54);
                if (d[0] != 'I' || d[1] != 'T' || d[2] != 'S' || d[3] != 'P') throw new IOException("Bad CHM directory");
                // Chunk size and count come from the ITSP header; the chunks begin after its own
                // header length, read at 0x08.
                int chunkSize = (int) u32(d, 0x10), chunks = (int) u32(d, 0x2C);
                long chunkStart = dirOffset + u32(d, 0x08);
                for (int i = 0; i < chunks; i++) {
                    byte[] c = bytes(chunkStart + (long) i * chunkSize, chunkSize);
                    // Only PMGL listing chunks are read; any other chunk is skipped.
                    if (c[0] != 'P' || c[1] != 'M' || c[2] != 'G' || c[3] != 'L') continue;
                    // The value at offset 4 is the free space at the chunk's end, so entries are
                    // read only up to that point.
                    int end = chunkSize - (int) u32(c, 4);
                    // pos is a one-element array so that encint can advance it.
                    long[] pos = {0x14};
                    while (pos[0] < end) {
                        int nameLength = (int) encint(c, pos);
                        String name = new String(c, (int) pos[0], nameLength, "UTF-8");
                        pos[0] += nameLength;
                        int section = (int) encint(c, pos);
                        long offset = encint(c, pos), length = encint(c, pos);
                        // Each record is a name length, the UTF-8 name, then section, offset and
                        // length as ENCINTs; a later record with the same name replaces the
                        // earlier one.
                        entries.put(name, new ChmEntry(name, section, offset, length));
                    }
                }
                ok = true;
            } finally {
                // The file is closed only when parsing failed, so a constructor that throws leaves
                // no open handle.
                if (!ok) file.close();
            }
        }

        public void close() throws IOException {
            file.close();
        }

        private static long encint(byte[] b, long[] pos) {
            long v = 0;
            int x;
            do {
                x = b[(int) pos[0]++] & 0xff;
                // ENCINT: 7 bits per byte, most significant first, with the high bit set on every
                // byte but the last. Example: 0x81 0x00 gives 128.
                v = v << 7 | (x & 0x7f);
            } while ((x & 0x80) != 0);
            return v;
        }

        private byte[] bytes(long offset, int length) throws IOException {
            byte[] b = new byte[length];
            file.seek(offset);
            // A read that reaches past the end of the file leaves zeros, and an offset beyond the
            // end reads nothing.
            file.readFully(b, 0, (int) Math.max(0, Math.min(length, file.length() - offset)));
            return b;
        }

        /** An entry by its path, with or without the leading "/". */
        public ChmEntry getEntry(String path) {
            ChmEntry e = entries.get(path);
            // Tries the path as given first, then in normalized form with a leading "/" and no
            // anchor.
            return e != null ? e : entries.get(normalize(path));
        }

        public List<ChmEntry> getEntries() {
            return new ArrayList<ChmEntry>(entries.values());
        }

        /** The charset of the book's language. */
        public String getEncoding() {
            // Only the low 16 bits choose the charset, and unlisted values fall back to
            // windows-1252.
            switch (lcid & 0xffff) {
                case 0x0804: case 0x1004: return "GBK";
                case 0x0404: case 0x0c04: case 0x1404: return "Big5";
                case 0x0411: return "Shift_JIS";
                case 0x0412: return "EUC-KR";
                case 0x0419: case 0x0422: case 0x0402: case 0x0423: return "windows-1251";
                case 0x0405: case 0x0415: case 0x040e: case 0x041b: case 0x0424: return "windows-1250";
                case 0x0408: return "windows-1253";
                case 0x041f: return "windows-1254";
                case 0x040d: return "windows-1255";
                case 0x0401: return "windows-1256";
                case 0x041e: return "TIS-620";
                default: return "windows-1252";
            }
        }

        Charset charset() {
            return Charset.forName(getEncoding());
        }

        public byte[] read(ChmEntry e) throws IOException {
            // Section 0 is stored as it is after contentOffset; any other section number is read
            // as the LZX section.
            if (e.section == 0) return bytes(contentOffset + e.offset, (int) e.length);
            // The compressed section is opened on the first read from it; its control entries are
            // in section 0, so opening it does not recurse.
            if (resetTable == null) openCompressedSection();
            return readCompressed(e.offset, (int) e.length);
        }

        private void openCompressedSection() throws IOException {
            // All three entries must exist; a missing one makes read() throw NullPointerException.
            byte[] control = read(getEntry("::DataSpace/Storage/MSCompressed/ControlData"));
            byte[] table = read(getEntry("::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable"));
            ChmEntry content = getEntry("::DataSpace/Storage/MSCompressed/Content");
            if (control.length < 24 || control[4] != 'L' || control[5] != 'Z' || control[6] != 'X' || control[7] != 'C')
                throw new IOException("Unknown CHM compression");
            long resetInterval = u32(control, 12), windowSize = u32(control, 16);
            // Control data of version 2 gives the reset interval and window size in units of
            // 0x8000 bytes.
            if (u32(control, 8) == 2) {
                resetInterval *= 0x8000;
                windowSize *= 0x8000;
            }
            // The smallest power of two at or above the window size, at least 15 bits. Example: a
            // window size of 0x10000 gives 16.
            windowBits = 15;
            while (1L << windowBits < windowSize) windowBits++;
            // The reset table has an entry count at 4 and its header length at 12, followed by
            // 8-byte compressed offsets, one per block.
            int count = (int) u32(table, 4), headerLength = (int) u32(table, 12);
            uncompressedLength = u64(table, 16);
            compressedLength = u64(table, 24);
            blockLength = u64(table, 32);
            // Blocks between reset points, at least 1. Example: an interval of 0x10000 with
            // 0x8000-byte blocks gives 2, so decoding always starts at an even block.
            resetBlocks = (int) Math.max(1, resetInterval / blockLength);
            long[] offsets = new long[count];
            for (int i = 0; i < count; i++) offsets[i] = u64(table, headerLength + 8 * i);
            compressedStart = contentOffset + content.offset;
            // Assigned last, so if anything above throws, resetTable stays null and the next read
            // tries to open the section again.
            resetTable = offsets;
        }

        /** Decodes the blocks from the reset point before the range through its end. */
        private byte[] readCompressed(long start, int length) throws IOException {
            byte[] result = new byte[length];
            if (length == 0) return result;
            // Example: with 0x8000-byte blocks, start 0x9000 and length 0x1000 give first = last =
            // 1; with resetBlocks 2, decoding starts at block 0.
            int first = (int) (start / blockLength), last = (int) ((start + length - 1) / blockLength);
            Lzx lzx = new Lzx(windowBits);
            byte[] frame = new byte[(int) blockLength];
            // Decoding starts at the reset point at or before the first block, because LZX state
            // carries across blocks; blocks before first only rebuild the window.
            for (int b = first - first % resetBlocks; b <= last && b < resetTable.length; b++) {
                if (b % resetBlocks == 0) lzx.reset();
                // The compressed bytes of block b run up to the next table entry, or to
                // compressedLength for the last block.
                long end = b + 1 < resetTable.length ? resetTable[b + 1] : compressedLength;
                byte[] in = bytes(compressedStart + resetTable[b], (int) (end - resetTable[b]));
                // The last frame can be shorter than blockLength.
                int frameLength = (int) Math.min(blockLength, uncompressedLength - b * blockLength);
                lzx.decompress(in, frame, frameLength);
                long frameStart = b * blockLength;
                long from = Math.max(start, frameStart), to = Math.min(start + length, frameStart + frameLength);
                // Copies only the part of the frame that overlaps the requested range.
                if (from < to) System.arraycopy(frame, (int) (from - frameStart), result, (int) (from - start), (int) (to - from));
            }
            return result;
        }
    }

    /**
     * LZX decoder (the CAB/CHM variant): each call decodes one frame of output from its own
     * compressed bytes, keeping the window, trees and repeated offsets between frames until reset.
     */
    static class Lzx {
        private static final int[] EXTRA_BITS = new int[51], POSITION_BASE = new int[51];

        static {
            // Slots 0 to 3 take no extra bits, then every two slots take one more extra bit, up to
            // 17; POSITION_BASE is the running sum of 2^extra. Example: slot 4 has 1 extra bit and
            // base 4.
            for (int i = 0, base = 0; i < 51; i++) {
                EXTRA_BITS[i] = i < 4 ? 0 : Math.min(17, (i - 2) / 2);
                POSITION_BASE[i] = base;
                base += 1 << EXTRA_BITS[i];
            }
        }

        private final byte[] window;
        private final int windowMask, mainElements;
        private final int[] mainLengths, lengthLengths = new int[249], alignedLengths = new int[8];
        private Huffman mainTree, lengthTree, alignedTree;
        private int r0, r1, r2, windowPos, framePos, blockType, blockRemaining, blockLength, intelFileSize, intelPos;
        private boolean headerRead, intelStarted;
        // input of the current frame: 16-bit little-endian words read most significant bit first
        private byte[] in;
        private int inPos;
        private long bitBuffer;
        private int bitCount;

        Lzx(int windowBits) {
            window = new byte[1 << windowBits];
            windowMask = window.length - 1;
            // The main tree holds 256 literals plus 8 length headers per position slot; 20 and 21
            // window bits use 42 and 50 slots, other sizes twice the bits. Example: 16 bits gives
            // 32 slots and 512 elements.
            int slots = windowBits == 20 ? 42 : windowBits == 21 ? 50 : windowBits * 2;
            mainElements = 256 + slots * 8;
            mainLengths = new int[mainElements];
            reset();
        }

        void reset() {
            // The repeated offsets start at 1 and the tree lengths at 0, because readLengths reads
            // new lengths as deltas from the previous ones.
            r0 = r1 = r2 = 1;
            headerRead = false;
            blockRemaining = 0;
            blockType = 0;
            windowPos = framePos = 0;
            intelPos = 0;
            intelStarted = false;
            java.util.Arrays.fill(mainLengths, 0);
            java.util.Arrays.fill(lengthLengths, 0);
        }

        private void fill(int n) {
            while (bitCount < n) {
                // Adds 16-bit little-endian words to the buffer, most significant bit first; past
                // the end of the input it adds zeros.
                int lo = inPos < in.length ? in[inPos] & 0xff : 0, hi = inPos + 1 < in.length ? in[inPos + 1] & 0xff : 0;
                inPos += 2;
                bitBuffer = bitBuffer << 16 | hi << 8 | lo;
                bitCount += 16;
            }
        }

        private int bits(int n) {
            if (n == 0) return 0;
            fill(n);
            bitCount -= n;
            // Takes the top n of the unread bits. Example: after filling the word 0xABCD, bits(4)
            // gives 0xA.
            return (int) (bitBuffer >>> bitCount) & ((1 << n) - 1);
        }

        /** Canonical Huffman code read bit by bit. */
        private class Huffman {
            final int[] counts = new int[17], symbols;

            Huffman(int[] lengths, int n) {
                symbols = new int[n];
                // counts[len] is how many symbols have a code of length len; length 0 means unused
                // and is cleared.
                for (int i = 0; i < n; i++) counts[lengths[i]]++;
                counts[0] = 0;
                int[] offsets = new int[17];
                // offsets gives each length's first slot in symbols, so symbols are sorted by code
                // length and then by symbol value, as canonical codes require.
                for (int len = 1; len < 16; len++) offsets[len + 1] = offsets[len] + counts[len];
                for (int i = 0; i < n; i++) if (lengths[i] != 0) symbols[offsets[lengths[i]]++] = i;
            }

            int decode() throws IOException {
                // first is the first code of the current length and index the number of symbols
                // with shorter codes; one bit is added per length until the code falls inside that
                // length's range.
                int code = 0, first = 0, index = 0;
                for (int len = 1; len <= 16; len++) {
                    code |= bits(1);
                    int count = counts[len];
                    if (code - first < count) return symbols[index + code - first];
                    index += count;
                    first = (first + count) << 1;
                    code <<= 1;
                }
                throw new IOException("Bad LZX data");
            }
        }

        private void readLengths(int[] lengths, int first, int last) throws IOException {
            int[] pre = new int[20];
            // The pretree has 20 symbols, each with a 4-bit code length.
            for (int i = 0; i < 20; i++) pre[i] = bits(4);
            Huffman preTree = new Huffman(pre, 20);
            for (int x = first; x < last; ) {
                int z = preTree.decode();
                // Pretree symbols 17 and 18 are runs of zeros (4 to 19 and 20 to 51), 19 is a run
                // of 4 or 5 copies of one delta, and 0 to 16 give new = (old - z) mod 17. Example:
                // old 3, z 5 gives 15.
                if (z == 17 || z == 18) {
                    for (int y = z == 17 ? bits(4) + 4 : bits(5) + 20; y > 0 && x < last; y--) lengths[x++] = 0;
                } else if (z == 19) {
                    int y = bits(1) + 4;
                    int value = (lengths[x] - preTree.decode() + 17) % 17;
                    for (; y > 0 && x < last; y--) lengths[x++] = value;
                } else {
                    lengths[x] = (lengths[x] - z + 17) % 17;
                    x++;
                }
            }
        }

        private void readBlockHeader() throws IOException {
            // An uncompressed block of odd length is followed by a pad byte, which is skipped
            // before the next header.
            if (blockType == 3 && (blockLength & 1) != 0) inPos++;
            blockType = bits(3);
            // The block size has 24 bits, read as 16 bits and then 8. Example: 0x0001 then 0x00
            // gives 256.
            blockRemaining = blockLength = bits(16) << 8 | bits(8);
            if (blockType == 2) {
                // Only aligned blocks carry the aligned tree: 8 lengths of 3 bits each.
                for (int i = 0; i < 8; i++) alignedLengths[i] = bits(3);
                alignedTree = new Huffman(alignedLengths, 8);
            }
            if (blockType == 1 || blockType == 2) {
                // The main tree's lengths come in two parts, literals and then match headers, and
                // each part has its own pretree.
                readLengths(mainLengths, 0, 256);
                readLengths(mainLengths, 256, mainElements);
                mainTree = new Huffman(mainLengths, mainElements);
                // The post-pass over the output is switched on once symbol 0xE8 has a code in the
                // main tree, and always for an uncompressed block.
                if (mainLengths[0xE8] != 0) intelStarted = true;
                readLengths(lengthLengths, 0, 249);
                lengthTree = new Huffman(lengthLengths, 249);
            } else if (blockType == 3) {
                intelStarted = true;
                // realign to the next 16-bit word, then the three repeated offsets as raw bytes
                if (bitCount == 0) fill(16);
                // More than 16 buffered bits means one whole word was read ahead, so that word is
                // given back.
                if (bitCount > 16) inPos -= 2;
                bitCount = 0;
                bitBuffer = 0;
                // The three repeated offsets are stored as raw 32-bit little-endian values.
                r0 = rawInt();
                r1 = rawInt();
                r2 = rawInt();
            } else {
                throw new IOException("Bad LZX block type " + blockType);
            }
        }

        private int rawInt() {
            int v = 0;
            for (int i = 0; i < 4; i++) v |= (inPos + i < in.length ? in[inPos + i] & 0xff : 0) << (8 * i);
            inPos += 4;
            return v;
        }

        void decompress(byte[] input, byte[] out, int frameLength) throws IOException {
            in = input;
            // Each frame brings its own input array, so the bit reader restarts at its first word.
            inPos = 0;
            bitBuffer = 0;
            bitCount = 0;
            // The Intel header (one flag bit, then a 32-bit file size read as two 16-bit halves)
            // comes only once after each reset, at the start of the first frame.
            if (!headerRead) {
                if (bits(1) == 1) intelFileSize = bits(16) << 16 | bits(16);
                else intelFileSize = 0;
                headerRead = true;
            }
            // Bytes still needed to complete this frame; framePos counts the output already handed
            // out in earlier frames.
            int todo = framePos + frameLength - windowPos;
            while (todo > 0) {
                if (blockRemaining == 0) readBlockHeader();
                // A run ends at whichever comes first, the end of the block or the end of the
                // frame.
                int run = Math.min(blockRemaining, todo);
                todo -= run;
                blockRemaining -= run;
                if (blockType == 3) {
                    // An uncompressed block copies its raw bytes into the window, with 0 past the
                    // end of the input.
                    for (; run > 0; run--) window[windowPos++ & windowMask] = inPos < in.length ? in[inPos++] : 0;
                    continue;
                }
                while (run > 0) {
                    int main = mainTree.decode();
                    if (main < 256) {
                        window[windowPos++ & windowMask] = (byte) main;
                        run--;
                        continue;
                    }
                    main -= 256;
                    // The low 3 bits are the length header; 7 means the length tree adds more, and
                    // matches are at least 2 long. Example: main 256 + 0x1B gives header 3, length
                    // 5 and slot 3.
                    int length = main & 7;
                    if (length == 7) length += lengthTree.decode();
                    length += 2;
                    int slot = main >> 3, offset;
                    // Slots 0 to 2 reuse the three recent offsets, and using r1 or r2 swaps it
                    // with r0.
                    if (slot == 0) {
                        offset = r0;
                    } else if (slot == 1) {
                        offset = r1;
                        r1 = r0;
                        r0 = offset;
                    } else if (slot == 2) {
                        offset = r2;
                        r2 = r0;
                        r0 = offset;
                    } else {
                        int extra = EXTRA_BITS[slot];
                        // The formatted offset minus 2 gives the real distance. Example: slot 4
                        // with extra bit 1 gives 4 - 2 + 1 = 3.
                        offset = POSITION_BASE[slot] - 2;
                        // In aligned blocks, the low 3 bits of an offset with 3 or more extra bits
                        // come from the aligned tree.
                        if (blockType == 2 && extra >= 3) {
                            offset += (bits(extra - 3) << 3) + alignedTree.decode();
                        } else {
                            offset += bits(extra);
                        }
                        // A new offset pushes the recent ones down: r0 becomes r1 and r1 becomes
                        // r2.
                        r2 = r1;
                        r1 = r0;
                        r0 = offset;
                    }
                    for (int i = 0; i < length; i++, windowPos++)
                        window[windowPos & windowMask] = window[(windowPos - offset) & windowMask];
                    run -= length;
                }
                // a match may run on past the end of the run; it is taken from the block
                if (run < 0) {
                    blockRemaining += run;
                    todo += run;
                }
            }
            System.arraycopy(window, framePos & windowMask, out, 0, frameLength);
            framePos += frameLength;
            // Each 0xE8 byte followed by a 32-bit value inside the file size has that value turned
            // from absolute into relative form; the last 10 bytes of the frame are not scanned.
            // Example: pos 100 and abs 150 with a size of 1000 give 50, while abs -50 gives 950.
            if (intelStarted && intelFileSize != 0 && frameLength > 10) {
                for (int i = 0, pos = intelPos; i < frameLength - 10; ) {
                    if ((out[i++] & 0xff) != 0xE8) {
                        pos++;
                        continue;
                    }
                    // The four bytes after 0xE8 form a signed little-endian int; the top byte is
                    // not masked, so its sign carries over.
                    int abs = (out[i] & 0xff) | (out[i + 1] & 0xff) << 8 | (out[i + 2] & 0xff) << 16 | out[i + 3] << 24;
                    if (abs >= -pos && abs < intelFileSize) {
                        int rel = abs >= 0 ? abs - pos : abs + intelFileSize;
                        for (int k = 0; k < 4; k++) out[i + k] = (byte) (rel >> (8 * k));
                    }
                    i += 4;
                    pos += 5;
                }
            }
            // intelPos advances by the full frame length whether or not the pass ran, so positions
            // stay counted across the whole output.
            intelPos += frameLength;
        }
    }
}
