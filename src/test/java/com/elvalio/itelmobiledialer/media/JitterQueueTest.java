package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media player's jitter queue: packets by RTP sequence, duplicates and overflow. */
@RunWith(RobolectricTestRunner.class)
public class JitterQueueTest {
	private static PacketBuffer packet(int seq) {
		PacketBuffer buffer = new PacketBuffer(12);
		buffer.type = seq;
		return buffer;
	}

	@Test
	public void packetsLeaveBySequenceRepeatsAreRefusedAndAFullQueueDropsTheOldest() {
		PriorityPacketQueue queue = new PriorityPacketQueue(3, 800, 0);
		for (int seq : new int[] {12, 10, 11}) {
			assertTrue(queue.isUniqueSequence(seq));
			queue.enqueue(packet(seq));
		}
		assertFalse(queue.isUniqueSequence(11));
		// full: the lowest sequence (10) makes room for 13
		queue.enqueue(packet(13));
		assertEquals(11, queue.dequeue().getType());
		assertEquals(12, queue.dequeue().getType());
		assertEquals(13, queue.dequeue().getType());
	}
}
