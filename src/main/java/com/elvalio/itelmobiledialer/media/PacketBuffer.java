package com.elvalio.itelmobiledialer.media;

/**
 * One received media packet as RtpHandler hands it to MediaDataPlayer: the RTP packet starts at
 * offset in data, and its header is headerLength bytes.
 */
public class PacketBuffer {
	byte[] data;
	int offset;
	int headerLength;
	// end of the RTP payload, counted from offset, header included
	int payloadLength;
	int sequence;

	public PacketBuffer(int size) {
		data = new byte[size];
	}

	public int getSequence() {
		return sequence;
	}

	public int getOffset() {
		return offset;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public byte[] getData() {
		return data;
	}
}
