/*
 * Standard RC4 (key scheduling plus keystream generation) over UTF-8 text. Cipher text travels as
 * lowercase hex; an empty or null input gives an empty string.
 */
package com.cyrano.tvlauncher.utils;

import java.nio.charset.StandardCharsets;

/**
 * Both directions go through rc4, because XOR with the same keystream undoes itself. The state
 * table is rebuilt on every call, so the same key and text always give the same hex, and
 * decryption starts from the start of the keystream as well. The hex form is twice the UTF-8
 * length, e.g. "ab" gives 4 hex digits.
 */
public class Rc4 {

    /** 加密：明文 -> 十六进制密文 */
    public static String encry_RC4_string(String data, String key) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        byte[] out = rc4(data.getBytes(StandardCharsets.UTF_8), key);
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** 解密：十六进制密文 -> 明文 */
    public static String decry_RC4(String hex, String key) {
        if (hex == null || hex.isEmpty()) {
            return "";
        }
        // Integer division drops a trailing digit of odd-length input; non-hex pairs throw
        // NumberFormatException.
        byte[] in = new byte[hex.length() / 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(rc4(in, key), StandardCharsets.UTF_8);
    }

    /** RC4: KSA + PRGA，加解密相同 */
    private static byte[] rc4(byte[] input, String key) {
        // An empty key makes i % k.length divide by zero and throw ArithmeticException.
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // & 0xff reads key bytes as unsigned and keeps j within 0..255.
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[input.length];
        int i = 0;
        j = 0;
        for (int n = 0; n < input.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // Each input byte is XORed with the next keystream byte, taken from the swapped state.
            out[n] = (byte) (input[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
