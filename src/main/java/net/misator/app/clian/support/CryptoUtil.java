/*
 * Encrypts and decrypts short strings with AES, moving ciphertext as uppercase hex text. The
 * 128-bit key is the first 16 bytes of the SHA-256 hash of a key string. encrypt goes text bytes,
 * then AES, then hex; decrypt reverses it, so a string only decrypts correctly with the same key
 * string it was encrypted with.
 */
package net.misator.app.clian.support;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    
    public static byte[] hexToBytes(String hexString) {
        // Two hex digits make one byte, and an odd trailing digit is dropped, so "0A1" gives one
        // byte, 0x0A; Integer.valueOf("FF", 16) is 255 and byteValue wraps it to -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; ++i) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                16).byteValue();
        }
        return result;
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        String hex = "0123456789ABCDEF";
        // The mask stops sign extension: for b = -1, b >> 4 is still -1, and & 0x0f turns it into
        // 15, giving "FF".
        sb.append(hex.charAt((b >> 4) & 0x0f)).append(hex.charAt(b & 0x0f));
    }

    private static byte[] generateAesKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException {
        // A seeded SHA1PRNG of the "Crypto" provider no longer exists (nor is any SHA1PRNG
        // deterministic everywhere), so the 128-bit key is the start of SHA-256 of the key text.
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
    }
    
    private static byte[] aesEncrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // The bare "AES" transformation leaves mode and padding to the provider's defaults, and
        // aesDecrypt uses the same string so both sides agree.
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }
    
    public static String bytesToHex(byte[] data) {
        // Null input gives an empty string rather than an exception.
        if (data == null) return "";
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            appendHexByte(sb, data[i]);
        }
        return sb.toString();
    }

    private static byte[] aesDecrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }
    
    public static String encrypt(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Encrypt
        byte[] keyByte = generateAesKey(key.getBytes());
        // getBytes here and new String in decrypt both use the platform default charset.
        byte[] encrypted = aesEncrypt(keyByte, data.getBytes());
        return bytesToHex(encrypted);
    }
    
    public static String decrypt(String key, String data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyByte = generateAesKey(key.getBytes());
        byte[] decrypted = aesDecrypt(keyByte, hexToBytes(data));
        return new String(decrypted);
    }
}
