package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;

/**
 * Sink of the media receiver threads: parses each received RTP packet (after the configured
 * RTP_HEADER prefix) into a PacketBuffer and queues it on the MediaDataPlayer.
 */
public class RtpHandler {
	// frames played and chunks reported at sequence gaps (MediaDataPlayer)
	public static int packetCount = 0;
	public static int chunkCount = 0;

	private SIPProvider provider;

	public RtpHandler(SIPProvider provider) {
		this.provider = provider;
	}

	public static void incrementPacketCount() {
		packetCount++;
	}

	public static void addChunkCount(int count) {
		chunkCount += count;
	}

	public void processPacket(DatagramPacket packet) {
		byte[] data = packet.getData();
		int start = packet.getOffset() + SIPProvider.getStunInfo().getRtpHeaderLength();
		int end = packet.getOffset() + packet.getLength();
		if (end - start < 12)
			return;

		// fixed header, CSRC list, then the extension when the X bit is set
		int headerLength = 12 + (data[start] & 0x0F) * 4;
		if ((data[start] & 0x10) != 0 && start + headerLength + 4 <= end)
			headerLength += 4 + ((data[start + headerLength + 2] & 0xFF) << 8 | (data[start + headerLength + 3] & 0xFF)) * 4;
		// the P bit: the last byte counts the padding bytes
		if ((data[start] & 0x20) != 0)
			end -= data[end - 1] & 0xFF;
		if (start + headerLength > end)
			return;

		int seq = (data[start + 2] & 0xFF) << 8 | (data[start + 3] & 0xFF);
		MediaDataPlayer player = MediaDataPlayer.getInstance(provider);
		// duplicates (the switch may send each packet more than once) are dropped
		if (!player.isUniqueSequence(seq))
			return;

		PacketBuffer buffer = new PacketBuffer(end - packet.getOffset());
		System.arraycopy(data, packet.getOffset(), buffer.data, 0, buffer.data.length);
		buffer.offset = start - packet.getOffset();
		buffer.headerLength = headerLength;
		buffer.payloadLength = end - start;
		buffer.sequence = seq;
		player.addPacket(buffer);
	}
}
