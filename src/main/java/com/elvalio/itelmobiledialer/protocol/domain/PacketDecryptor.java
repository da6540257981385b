package com.elvalio.itelmobiledialer.protocol.domain;

/**
 * Decrypts a DNS media datagram: [2-byte big-endian length][packet XOR session key], the key
 * repeated over the packet.
 */
public class PacketDecryptor {

	/**
	 * Returns the packet, or null when the data does not hold the length it declares.
	 */
	public static byte[] decrypt(byte[] data, String key) {
		if (data.length < 2)
			return null;
		int length = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
		if (length > data.length - 2)
			return null;
		byte[] keyBytes = key.getBytes();
		byte[] packet = new byte[length];
		for (int i = 0; i < length; i++)
			packet[i] = (byte) (data[2 + i] ^ keyBytes[i % keyBytes.length]);
		return packet;
	}
}
