package com.elvalio.itelmobiledialer.protocol.domain;

import com.elvalio.itelmobiledialer.util.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes a DNS media datagram sent as text: Base64 of the packet XOR session key (the key
 * repeated over the packet), ended by a delimiter.
 */
public class PacketCodec {

	/**
	 * Returns the packet, or null when the data has no delimiter.
	 */
	public static byte[] decode(byte[] data, String delimiter, String key) {
		int end = new String(data, StandardCharsets.ISO_8859_1).indexOf(delimiter);
		if (end < 0)
			return null;
		byte[] packet = Arrays.copyOf(data, end);
		int length = Base64Codec.decode(packet, 0, end);
		byte[] keyBytes = key.getBytes();
		for (int i = 0; i < length; i++)
			packet[i] ^= keyBytes[i % keyBytes.length];
		return Arrays.copyOf(packet, length);
	}
}
