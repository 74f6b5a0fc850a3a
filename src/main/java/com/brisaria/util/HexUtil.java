/*
 * Each byte becomes two characters looked up in DIGITS, and each pair of characters parses back to
 * one byte.
 */
package com.brisaria.util;

/**
 * Hex text for the pillow's Bluetooth values: lower-case out, either case in ("2b00" <-> 0x2b 0x00).
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: byte 0xff shifts to -1, and -1 & 0x0f is 15, giving
            // 'f'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }

    public static String encodeHexStr(byte[] data) {
        return new String(encodeHex(data));
    }

    public static byte[] hexStringToBytes(String hexString) {
        // An odd length drops the last character: "2b0" gives one byte.
        byte[] out = new byte[hexString.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Pairs above 7f wrap: "ff" parses to 255 and is stored as -1.
            out[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
