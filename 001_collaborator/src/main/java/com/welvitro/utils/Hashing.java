/*
 * Encrypts or decrypts bytes with AES under a fixed key built into the class and returns hex,
 * converts hex back to bytes, and makes random UUID strings. A stored value goes back as
 * getSecureHash(getBytesFromHex(hex), false), which gives the plain bytes as hex.
 */
package com.welvitro.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible obfuscation of stored passwords (so they are not kept as plain text) and ids.
 */
public class Hashing {
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "welvitro.collab.".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Hashing() {
    }

    /**
     * Encrypts (encrypt = true) or decrypts the bytes.
     *
     * @return the result as hex
     */
    public static String getSecureHash(byte[] bytes, boolean encrypt) throws GeneralSecurityException {
        // ECB with PKCS5 padding: output is the input rounded up to the next 16-byte block, so 5
        // bytes give 16 bytes, or 32 hex characters, and exactly 16 bytes give 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, KEY);
        return toHex(cipher.doFinal(bytes));
    }

    public static byte[] getBytesFromHex(String hex) {
        // Two hex characters per byte; an odd last character is dropped, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, then low; the masks drop the sign bits, so byte -1 gives ff.
            hex.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return hex.toString();
    }

    public static String getGuid() {
        return UUID.randomUUID().toString();
    }
}
