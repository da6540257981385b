/*
 * Returns the SHA-1 of a string as 40 lowercase hex chars, reusing one static digest under a
 * class-wide lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {
    static MessageDigest digest;
    static {
        try {
            digest = java.security.MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
        }
    }

    public static synchronized String sha1Hex(String str) {
        digest.reset();
        digest.update(str.getBytes());
        byte[] d2 = digest.digest();
        StringBuilder hexStr = new StringBuilder();
        for(byte b : d2) {
            // %02x prints a byte as unsigned and zero-padded, so -1 becomes ff and 5 becomes 05.
            hexStr.append(String.format("%02x", b));
        }
        return hexStr.toString();
    }
}
