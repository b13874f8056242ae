/*
 * Encrypts and decrypts text with AES and carries the ciphertext as uppercase hex. encryptToHex
 * derives a key from the seed, encrypts the text's bytes and hex-encodes the result. decryptHex
 * reverses those steps. Both paths go through getRawKey, so the same seed always yields the same
 * key. The hex helpers are also public for plain string and byte conversion.
 */
package com.dalvorio.components;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    //由种子确定性地派生密钥 加密和解密的密钥必须一致，不然将不能解密  
    private static byte[] getRawKey(byte[] seed) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // SHA-256 returns 32 bytes and copyOf keeps the first 16, so the key is always 128 bits
        // whatever the seed's length.
        byte[] raw = Arrays.copyOf(md.digest(seed), 16); //128 bits
        //AES中128位密钥版本有10个加密循环，192比特密钥版本有12个加密循环，256比特密钥版本则有14个加密循环。
        return raw;
    }
    
    //解密  
    public static String decryptHex(String seed, String encrypted) throws Exception {
        // getBytes uses the platform default charset, so the seed must encode to the same bytes on
        // both sides or decryption fails.
        byte[] rawKey = getRawKey(seed.getBytes());
        byte[] enc = hexToBytes(encrypted);
        byte[] result = decrypt(rawKey,enc);
        // The decrypted bytes are decoded with the default charset, which mirrors
        // cleartext.getBytes() in encryptToHex.
        return new String(result);
    } 
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
    	//      "encrypted"需为二进制
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        // A wrong key or damaged input makes doFinal throw, and the exception goes to the caller
        // of decryptHex.
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }   
    
    //加密 
    public static String encryptToHex(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed.getBytes());   
        //result为二进制，以字符方式显示或传输需要转化为16进制
        byte[] result = encrypt(rawKey, cleartext.getBytes());   
        // Each ciphertext byte becomes two hex characters.
        return bytesToHex(result);  
    } 
    
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
    	//      "clear"需为二进制
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }   
    //以下为两个16进制转换成string的方法和string转换成16进制的方法    
    /**
     * @param hex   String类型的16进制
     * @return      String类型的普通字符串
     */
    public static String hexToString(String hex) {    
        return new String(hexToBytes(hex));
    }    
    
    /**
     * @param txt   String类型的普通字符串
     * @return      String类型的16进制
     */
    public static String stringToHex(String txt) {    
        return bytesToHex(txt.getBytes());  //byte[] to 16hex
    }
    
    public static byte[] hexToBytes(String hexString) {
        // With an odd length the last character is ignored, so "ABC" yields one byte.
        int length = hexString.length() / 2;
        byte[] resultBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Parsing in radix 16 accepts either letter case, and "FF" parses to 255, which
            // byteValue wraps to -1. A non-hex pair throws NumberFormatException.
            resultBytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),16).byteValue();
        }
        return resultBytes;
    }
    
    public static String bytesToHex(byte buf[]) {
    	  // A null array gives an empty string, not an exception.
    	  if (buf == null) {
    	    return "";
    	  }
    	  StringBuffer result = new StringBuffer(2 * buf.length);
    	  for (int i = 0; i < buf.length; i++) {
    		  appendHexByte(result, buf[i]);
    	  }
    	  return result.toString();
    	}

    	private static void appendHexByte(StringBuffer buf, byte b) {
    	  // The mask removes sign extension: for b = -1, b >> 4 is -1 and & 0x0f gives 15, so the
    	  // output is "FF".
    	  buf.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
    	}
}
