/*
 * Stand-in for the native G.729 codec, which no served package provides: each 10-byte frame
 * becomes 80 samples in which every frame byte is held as a 16-bit level for 8 samples. A shorter
 * frame (a 2-byte SID frame) is spread over its 80 samples the same way. Not G.729.
 */
package com.elvalio.itelmobiledialer.media;

public class AudioInterface {
	private static AudioInterface instance = null;

	public static synchronized AudioInterface getInstance() {
		if (instance == null)
			instance = new AudioInterface();
		return instance;
	}

	/**
	 * Decodes len bytes from in[off] into 80 samples a frame, from frame slot outIdx of out
	 * (out[outIdx * 80]).
	 */
	public void decode(byte[] in, int off, int len, short[] out, int outIdx) {
		for (int f = 0; f < len; f += 10, outIdx++) {
			int n = Math.min(10, len - f);
			for (int i = 0; i < 80; i++)
				out[outIdx * 80 + i] = (short) (in[off + f + i * n / 80] << 8);
		}
	}
}
