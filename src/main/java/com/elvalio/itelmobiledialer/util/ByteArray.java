package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;

/**
 * A fixed byte buffer for signalling packets: the content is arr[offset .. offset + length).
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(2000);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String s) {
        arr = s.getBytes();
        length = arr.length;
    }

    public ByteArray(ByteArray b) {
        this(b.arr.length);
        copy(b);
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    /**
     * Replaces the content with b's, starting at index 0.
     */
    public void copy(ByteArray b) {
        System.arraycopy(b.arr, b.offset, arr, 0, b.length);
        offset = 0;
        length = b.length;
    }

    public void copy(byte[] b) {
        System.arraycopy(b, 0, arr, 0, b.length);
        offset = 0;
        length = b.length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public int getLength() {
        return length;
    }

    public ByteArray append(String s) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, arr, offset + length, b.length);
        length += b.length;
        return this;
    }

    public ByteArray append(ByteArray b) {
        return append(b, b.length);
    }

    /**
     * Appends the first n bytes of b's content.
     */
    public ByteArray append(ByteArray b, int n) {
        System.arraycopy(b.arr, b.offset, arr, offset + length, n);
        length += n;
        return this;
    }

    public ByteArray appendByte(int value) {
        arr[offset + length] = (byte) value;
        length++;
        return this;
    }

    /**
     * Puts b's content in front: into the room before offset when there is enough, otherwise the
     * content moves up to make room.
     */
    public void prepend(ByteArray b) {
        if (offset >= b.length) {
            offset -= b.length;
        } else {
            System.arraycopy(arr, offset, arr, b.length, length);
            offset = 0;
        }
        System.arraycopy(b.arr, b.offset, arr, offset, b.length);
        length += b.length;
    }

    /**
     * Drops the first n bytes of the content.
     */
    public void forward(int n) {
        offset += n;
        length -= n;
    }

    /**
     * The byte at index i of the content.
     */
    public byte charAt(int i) {
        return arr[offset + i];
    }

    public byte[] getBytes() {
        byte[] b = new byte[length];
        System.arraycopy(arr, offset, b, 0, length);
        return b;
    }

    public boolean equals(ByteArray b) {
        if (b == null || b.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (arr[offset + i] != b.arr[b.offset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Index of s in the content, or -1.
     */
    public int iTelStrstr(String s) {
        byte[] key = s.getBytes();
        for (int i = 0; i + key.length <= length; i++) {
            int j = 0;
            while (j < key.length && arr[offset + i + j] == key[j]) {
                j++;
            }
            if (j == key.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends to out what follows key, up to the next '\r' or the end of the content, at most max
     * bytes. out is left as it was when key is not found.
     */
    public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
        int start = iTelStrstr(key);
        if (start >= 0) {
            copyUptoSlashR(start + key.getBytes().length, out, max);
        }
    }

    /**
     * Like getStrValueUptoSlashR but the key itself is copied too. Returns whether key was found.
     */
    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        int start = iTelStrstr(key);
        if (start < 0) {
            return false;
        }
        copyUptoSlashR(start, out, max);
        return true;
    }

    private void copyUptoSlashR(int start, ByteArray out, int max) {
        int end = start;
        while (end < length && end - start < max && arr[offset + end] != '\r') {
            end++;
        }
        System.arraycopy(arr, offset + start, out.arr, out.offset + out.length, end - start);
        out.length += end - start;
    }

    @Override
    public String toString() {
        return new String(arr, offset, length);
    }
}
