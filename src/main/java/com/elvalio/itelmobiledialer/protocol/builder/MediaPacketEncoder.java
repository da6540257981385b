package com.elvalio.itelmobiledialer.protocol.builder;

/**
 * Extension "504": a frame goes out behind a 2-byte big-endian length of the whole frame, so the
 * reader (MessageFramer) needs no header length to find its end.
 */
public class MediaPacketEncoder {

	/**
	 * Rewrites data[0..len) in place as the encoded message and returns its length (len + 2).
	 */
	public static int encode(byte[] data, int len) {
		System.arraycopy(data, 0, data, 2, len);
		data[0] = (byte) (len >> 8);
		data[1] = (byte) len;
		return len + 2;
	}
}
