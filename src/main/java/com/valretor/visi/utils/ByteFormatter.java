/*
 * Formats single bytes as hex; VisiUtils.sha256 joins these pairs into digest strings.
 */
package com.valretor.visi.utils;

import java.util.Locale;

public class ByteFormatter {

    /**
     * Two lowercase hex digits, e.g. 0x0a gives "0a" and -1 gives "ff".
     */
    public static String toHex(byte b) {
        return String.format(Locale.ENGLISH, "%02x", b & 0xff);
    }
}
