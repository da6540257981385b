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
		// random key lengths up to 254 hide the length at positions above 127 too
		for (int round = 0; round < 2000; round++) {
			byte[] plain = new byte[1 + random.nextInt(300)];
			random.nextBytes(plain);
			byte[] data = Arrays.copyOf(plain, plain.length + 260);

			int encoded = PacketCipher.encode(data, 0, plain.length, key);
			assertFalse(Arrays.equals(plain, Arrays.copyOf(data, plain.length)) && plain.length > 8);
			int decoded = PacketCipher.decode(data, 0, encoded, key);

			assertEquals(plain.length, decoded);
			assertArrayEquals(plain, Arrays.copyOf(data, decoded));
		}
	}

	@Test
	public void aPacketTooShortForItsKeyIsRefused() {
		assertEquals(-1, PacketCipher.decode(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6, "k".getBytes()));
	}
}
