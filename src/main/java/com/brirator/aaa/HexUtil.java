/*
 * Converts between bytes and uppercase hexadecimal text. Every lookup table is filled once in the
 * static initializer. byteToHex and bytesToHex read precomputed high- and low-digit characters
 * indexed by the unsigned byte value. hexToBytes decodes pairs of characters through a table
 * indexed by character code, and it accepts both letter cases.
 */
package com.brirator.aaa;

public class HexUtil {
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Each is indexed by a value from 0 to 255 and holds the first or the second hex digit of that
     * value.
     */
    private static final char[] HEX_HIGH_CHARS = new char[256];
    private static final char[] HEX_LOW_CHARS = new char[256];
    private static final byte[] HEX_DECODE_TABLE;
    static {
        for (int i = 0; i < 256; i++) {
            HEX_HIGH_CHARS[i] = HEX_DIGITS[(i >> 4) & 0x0F];
            HEX_LOW_CHARS[i] = HEX_DIGITS[i & 0x0F];
        }
        // The size 103 covers character codes up to 'f' (102); -1 marks every character that is
        // not a hex digit.
        HEX_DECODE_TABLE = new byte[103];
        for (byte i = 0; i < 103; i++) {
            HEX_DECODE_TABLE[i] = -1;
        }
        for (byte i = 0; i < 10; i++) {
            HEX_DECODE_TABLE[48 + i] = i;
        }
        for (byte i = 0; i < 6; i++) {
            HEX_DECODE_TABLE[65 + i] = (byte) (10 + i);
            HEX_DECODE_TABLE[97 + i] = (byte) (10 + i);
        }
    }

    // one byte to hex(0~255) -> two char
    public static String byteToHex(int data)
    {
        // Callers passing a signed byte must mask it first, e.g. (byte) 0xFF is -1 and is rejected
        // here.
        if (data > 255 || data < 0) {
            throw new IllegalArgumentException(
                    "The int converting to hex should be in range 0~255");
        }
        StringBuilder hex_sb = new StringBuilder();
        hex_sb.append(HEX_HIGH_CHARS[data]).append(HEX_LOW_CHARS[data]);
        String hex_str = hex_sb.toString();
        return hex_str;
    }

    public static byte[] hexToBytes(String encoded) {
        int encodedLen = encoded.length();
        // Rejecting odd lengths up front keeps the second charAt of each pair in bounds. An empty
        // string passes and yields an empty array.
        if ((encodedLen & 1) != 0)
            throw new IllegalArgumentException("Odd number of characters.");

        byte[] res = new byte[encodedLen >> 1];
        boolean invalid = false;
        for (int i = 0, j = 0; j < encodedLen; i++) {
            int j2 = j + 1;
            char c = encoded.charAt(j);
            // The 'f' bound keeps the character code inside the 103-entry decode table.
            if (c <= 'f') {
                byte decoded = HEX_DECODE_TABLE[c];
                if (decoded != -1) {
                    j = j2 + 1;
                    c = encoded.charAt(j2);
                    if (c <= 'f') {
                        byte decoded2 = HEX_DECODE_TABLE[c];
                        if (decoded2 != -1) {
                            // For example, "3F" gives (3 << 4) | 15 = 63.
                            res[i] = (byte) ((decoded << 4) | decoded2);
                            continue;
                        }
                    }
                }
            }
            // Reached when either character of a pair is not a hex digit; the message then
            // includes the whole input.
            invalid = true;
            break;
        }
        if (invalid)
            throw new IllegalArgumentException("Invalid hexadecimal digit: "
                    + encoded);
        return res;
    }
    public static String bytesToHex(byte[] data, boolean ends)
    {
        char[] res = new char[data.length * 2];
        int i = 0;
        for (int j = 0; j < data.length; j++) {
            int unsignedValue = data[j] & 0xFF;
            // With ends set, output stops at the first zero byte; {0x41, 0x00, 0x42} becomes "41".
            if (unsignedValue == 0 && ends) {
                return new String(res, 0, i);
            }
            int k = i + 1;
            res[i] = HEX_HIGH_CHARS[unsignedValue];
            i = k + 1;
            res[k] = HEX_LOW_CHARS[unsignedValue];
        }
        return new String(res, 0, i);
    }
    public static byte[] hexToBytesIgnoringSpaces(String hex) {
        // Only the space character is removed, so tabs or line breaks still cause an invalid-digit
        // error.
        return hexToBytes(hex.replaceAll(" ", ""));
    }

}
