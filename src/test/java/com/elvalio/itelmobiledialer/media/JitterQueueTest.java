package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The media player's jitter queues (packets by RTP sequence, duplicates, overflow) and voice detection. */
@RunWith(RobolectricTestRunner.class)
public class JitterQueueTest {
	private static PacketBuffer packet(int seq) {
		PacketBuffer buffer = new PacketBuffer(12);
		buffer.sequence = seq;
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
		assertEquals(11, queue.dequeue().getSequence());
		assertEquals(12, queue.dequeue().getSequence());
		assertEquals(13, queue.dequeue().getSequence());
	}

	@Test
	public void aReaderInterruptedOnAnEmptyRingTakesNothing() throws Exception {
		PacketQueue queue = new PacketQueue(4, 12);
		PacketBuffer[] taken = {packet(1)};
		Thread reader = new Thread(() -> taken[0] = queue.dequeue());
		reader.start();
		reader.interrupt();
		reader.join(5000);
		assertNull(taken[0]);
		assertTrue(queue.isEmpty());
	}

	@Test
	public void voiceInTheSecondFrameIsHeardAsInTheFirst() {
		short[] wave = new short[160];
		Arrays.fill(wave, (short) 1000);
		VoiceActivityDetector.isSilent(wave, 80);
		// a silent frame, then speech a quarter as loud as the peak
		Arrays.fill(wave, 0, 80, (short) 0);
		Arrays.fill(wave, 80, 160, (short) 250);
		assertFalse(VoiceActivityDetector.isSilent(wave, 160));
	}
}
