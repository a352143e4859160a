/*
 * Shared constants. numberkey is the RC4 key under which server addresses and keys are kept in the
 * "cyrano" preferences.
 */
package com.cyrano.tvlauncher.utils;

public class Constant {
    /** 本地配置的RC4密钥 */
    public static final String numberkey = "cyrano-tv-2024";
}
