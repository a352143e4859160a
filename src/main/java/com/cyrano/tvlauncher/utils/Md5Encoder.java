/*
 * MD5 of a string's UTF-8 bytes as lowercase hex, used to sign request payloads.
 */
package com.cyrano.tvlauncher.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Each digest byte becomes two hex digits, high nibble first. The & 0xf masks drop the sign bits
 * that the shift carries in, so byte -1 gives "ff", and the result is always 32 characters. Every
 * Java platform must provide MD5, so the checked exception is wrapped instead of declared.
 */
public class Md5Encoder {

    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
