package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PacketCipherTest {

	@Test
	public void encodedPacketsDecodeToTheirBytes() {
		Random random = new Random(7);
		byte[] key = "shared-key".getBytes();
		// random key lengths up to 254 hide the length at positions above 127 too; odd rounds
		// place the packet after 20 other bytes
		for (int round = 0; round < 2000; round++) {
			byte[] plain = new byte[1 + random.nextInt(300)];
			random.nextBytes(plain);
			int offset = round % 2 * 20;
			byte[] data = new byte[offset + plain.length + 260];
			System.arraycopy(plain, 0, data, offset, plain.length);

			int encoded = PacketCipher.encode(data, offset, plain.length, key);
			assertFalse(Arrays.equals(plain, Arrays.copyOfRange(data, offset, offset + plain.length)) && plain.length > 8);
			int decoded = PacketCipher.decode(data, offset, encoded, key);

			assertEquals(offset + plain.length, decoded);
			assertArrayEquals(plain, Arrays.copyOfRange(data, offset, decoded));
		}
	}

	@Test
	public void aPacketTooShortForItsKeyIsRefused() {
		assertEquals(-1, PacketCipher.decode(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6, "k".getBytes()));
	}
}
