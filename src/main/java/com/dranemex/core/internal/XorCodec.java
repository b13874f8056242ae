/*
 * Scrambles strings and byte arrays reversibly by XOR with a repeating key. xorEncode and
 * xorDecode form a matched pair; the encoded text uses only byte values 29 to 126. xorBytes is a
 * plain XOR with no extra constant and no escaping, so it undoes itself but cannot read xorEncode
 * output.
 */
package com.dranemex.core.internal;

import java.io.ByteArrayOutputStream;

public class XorCodec {
    // XORs with the key and 0x61; bytes outside printable ASCII are written as two base-85 digits offset by 29
    public static String xorEncode(String input, byte[] trapKeys) {
        if (input == null) {
            return null;
        }
        // Both encode and decode use the platform default charset, so they must run with the same
        // default.
        byte[] rawBytes = input.getBytes();
        byte[] tgtBytes = new byte[rawBytes.length];
        System.arraycopy(rawBytes, 0, tgtBytes, 0, rawBytes.length);
        ByteArrayOutputStream mBaos = new ByteArrayOutputStream();
        int tmpKeyCnt = 0;
        for (int i = 0; i < tgtBytes.length; i++) {
            // The key index wraps to 0 after the last key byte, so a 3-byte key is applied at
            // positions 0,1,2,0,1,2 and so on. The key must not be empty.
            tgtBytes[i] = (byte) (tgtBytes[i] ^ trapKeys[tmpKeyCnt++]);
            tgtBytes[i] = (byte) (tgtBytes[i] ^ (byte) 0x61);
            int tmp = tgtBytes[i] & 0x000000ff;
            // The comparison is on signed bytes, so values 128..255 are negative and get escaped
            // along with 0..32 and 127. For example, 200 is written as 31 then 59, because 200/85
            // is 2 and 200%85 is 30, each plus 29.
            if (tgtBytes[i] < 33 || tgtBytes[i] > 126) {
                mBaos.write(tmp / 85 + 29);
                tmp = tmp % 85 + 29;
            }
            mBaos.write(tmp);

            if (tmpKeyCnt == trapKeys.length) {
                tmpKeyCnt = 0;
            }
        }

        return new String(mBaos.toByteArray());
    }

    public static byte[] xorBytes(byte[] rawBytes, byte[] trapKeys) {
        byte[] tgtBytes = new byte[rawBytes.length];
        int tmpKeyCnt = 0;
        for (int i = 0; i < rawBytes.length; i++) {
            tgtBytes[i] = (byte) (rawBytes[i] ^ trapKeys[tmpKeyCnt++]);

            if (tmpKeyCnt == trapKeys.length) {
                tmpKeyCnt = 0;
            }
        }
        return tgtBytes;
    }

    public static String xorDecode(String input, byte[] trapKeys) {
        if (input == null) {
            return null;
        }

        byte[] tgtBytes = null;
        byte[] rawBytes = input.getBytes();

        int tmpKeyCnt = 0;
        int rawBytesCnt = 0;
        ByteArrayOutputStream mBaos = new ByteArrayOutputStream();

        while (rawBytesCnt < rawBytes.length) {
            // Escape lead bytes are 29..32, because tmp/85 is at most 3, and direct bytes are
            // 33..126, so any byte below 33 starts a pair. For example, 31 and 59 give 2*85+30 =
            // 200.
            if (rawBytes[rawBytesCnt] < 33) {
                tgtBytes = new byte[1];
                tgtBytes[0] = (byte) ((rawBytes[rawBytesCnt++] - 29) * 85 + rawBytes[rawBytesCnt++] - 29);
            } else {
                tgtBytes = new byte[1];
                tgtBytes[0] = rawBytes[rawBytesCnt++];
            }
            // XOR order does not matter, so undoing 0x61 before the key still restores the
            // original byte.
            tgtBytes[0] = (byte) (tgtBytes[0] ^ (byte) 0x61);
            tgtBytes[0] = (byte) (tgtBytes[0] ^ trapKeys[tmpKeyCnt++]);
            mBaos.write(tgtBytes[0]);

            if (tmpKeyCnt == trapKeys.length) {
                tmpKeyCnt = 0;
            }
        }

        return new String(mBaos.toByteArray());
    }
}
