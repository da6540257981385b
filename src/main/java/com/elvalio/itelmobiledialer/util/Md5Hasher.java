/*
 * Appends the lowercase hex MD5 of a byte range after another buffer's used bytes, with one static
 * digest shared under a class-wide lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    static MessageDigest digest;
    private static byte[] hexChars;
    static {
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
        }

        hexChars = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    }

    public static synchronized void hashInto(ByteArray dest, ByteArray src) {
        digest.reset();
        digest.update(src.arr, src.offset, src.length);
        byte[] d2 = digest.digest();
        // Writing starts past dest's used bytes; each digest byte yields two chars, e.g. 0x3a
        // gives '3','a', so dest.arr needs 32 free bytes and length grows by 32.
        int idx = dest.offset + dest.length;
        for (int i = 0; i < d2.length; ++i) {
            dest.arr[idx + i + i] = hexChars[(d2[i] >>> 4) & 0xf];
            dest.arr[idx + i + i + 1] = hexChars[d2[i] & 0xf];
        }
        dest.length += d2.length << 1;
    }
}
