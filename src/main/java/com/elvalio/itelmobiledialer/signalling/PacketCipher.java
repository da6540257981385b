/*
 * Encodes signalling packets in place and reverses them. encode masks the payload through
 * encodeBody, which puts a random key of 5 to 254 bytes in front of it, then hides that key's
 * length at two random offsets and appends four saved bytes. decode undoes that header, then calls
 * decodeBody to unmask the payload. Each method returns an absolute end index into data, or -1 on
 * failure, and the buffer needs room for keyLength plus four bytes past the payload.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.DeviceUtils;

import java.security.SecureRandom;
import java.util.Random;

public class PacketCipher {
    static Random random = new SecureRandom();

    /**
     * Reads the random key from the first keyLength bytes and unmasks each later byte by XOR then
     * subtraction, moving it keyLength places left; for length 10 and keyLength 4 it returns
     * offset+6.
     */
    static int decodeBody(byte[] data, int offset, int length, int keyLength, byte[] key) {
        if (data == null) return -1;
        if (key == null) return -1;
        if (offset < 0) return -1;
        if (length <= 0) return -1;
        if (keyLength <= 0) return -1;
        if (offset >= data.length) return -1;
        // At least one payload byte must follow the random key.
        if (keyLength >= length) return -1;
        if ((offset + length) > data.length) return -1;

        try {
            int len = length - keyLength;
            byte[] randomKey = new byte[keyLength];

            System.arraycopy(data, offset, randomKey, 0, keyLength);

            for (int i = 0; i < len; i++) {
                data[offset + i] = (byte) (data[offset + keyLength + i] ^ randomKey[i % keyLength]);
                data[offset + i] -= key[i % key.length];
            }
            return offset + len;
        } catch (Exception e) {
        }
        return -1;
    }

    static int decode(byte[] data, int offset, int length, byte[] key) {
        if (data == null) return -1;
        if (key == null) return -1;
        if (offset < 0) return -1;
        if (length <= 0) return -1;
        // Here length is an absolute end index, the value encode returns, not a byte count.
        if (offset >= length) return -1;
        if (length > data.length) return -1;

        try {
            // Bytes 2 and 3 are the XOR masks that encode applied to the two position bytes.
            data[offset + 0] = (byte) (data[offset + 0] ^ data[offset + 2]);
            data[offset + 1] = (byte) (data[offset + 1] ^ data[offset + 3]);
            int firstPos = offset + (data[offset + 0] & 0xff);
            int secondPos = offset + (data[offset + 1] & 0xff);
            // Both positions must lie before the four trailing bytes.
            if (firstPos >= length - 4 || secondPos >= length - 4) return -1;
            // Big-endian: a keyLength of 37 is stored as 0 at firstPos and 37 at secondPos.
            int keyLength = ((data[firstPos] & 0xff) << 8) | (data[secondPos] & 0xff);
            length = length - 4;
            // the original bytes were stored in the last four bytes of the buffer
            data[offset + 0] = data[length];
            data[offset + 1] = data[length + 1];
            data[firstPos] = data[length + 2];
            data[secondPos] = data[length + 3];
            return decodeBody(data, offset, length - offset, keyLength, key);
        } catch (Exception e) {
        }
        return -1;
    }

    static int encode(byte[] data, int offset, int length, byte[] key) {
        // Gives 5 to 254, so positions 2 to keyLength-1 fit in one unsigned byte.
        int keyLength = random.nextInt(250) + 5;
        int ret = encodeBody(data, offset, length, key, DeviceUtils.randomBytes(keyLength), keyLength);
        if (ret <= 0) return -1;
        length = ret;
        byte n = (byte) (random.nextInt(keyLength - 2) + 2 & 0xff);
        byte m = n;
        // Up to 100 tries for a second distinct position; if they stay equal, encoding fails.
        for (int i = 0; (n == m) && (i < 100); i++) {
            m = (byte) (random.nextInt(keyLength - 2) + 2 & 0xff);
        }
        if (n == m) return -1;
        // Saves the four bytes about to be overwritten so decode can restore them.
        data[length + 0] = data[offset + 0];
        data[length + 1] = data[offset + 1];
        data[length + 2] = data[offset + (n & 0xff)];
        data[length + 3] = data[offset + (m & 0xff)];
        length += 4;
        data[offset + 0] = n;
        data[offset + 1] = m;
        data[offset + (n & 0xff)] = (byte) ((keyLength >> 8) & 0xff);
        data[offset + (m & 0xff)] = (byte) (keyLength & 0xff);
        data[offset + 0] = (byte) (data[offset + 0] ^ data[offset + 2]);
        data[offset + 1] = (byte) (data[offset + 1] ^ data[offset + 3]);
        return length;
    }

    static int encodeBody(byte[] data, int offset, int length, byte[] key, byte[] randomKey, int keyLength) {
        if (data == null) return -1;
        if (key == null) return -1;
        if (randomKey == null) return -1;
        if (keyLength > randomKey.length) return -1;
        if (offset < 0) return -1;
        if (length <= 0) return -1;
        if (keyLength <= 0) return -1;
        if ((offset + length + keyLength) > data.length) return -1;

        // Runs backwards because each byte moves keyLength places right into the same buffer; a
        // forward pass would overwrite bytes not yet read.
        for (int i = length - 1; i >= 0; i--) {
            data[offset + keyLength + i] = (byte) (((data[offset + i] + key[i % key.length]) & 0xff));
            data[offset + keyLength + i] = (byte) (data[offset + keyLength + i] ^ randomKey[i % keyLength]);
        }

        for (int i = 0; i < keyLength; i++) {
            data[offset + i] = randomKey[i];
        }

        return offset + keyLength + length;
    }
}
