/*
 * Converts 16-bit PCM samples into 8-bit A-law bytes, one byte per sample, through one lazily
 * created shared instance.
 */
package com.elvalio.itelmobiledialer.media;

public class ALawEncoder {

	public static ALawEncoder instance = null;
	
	private ALawEncoder() {
	}

	public static synchronized ALawEncoder getInstance(){
		if(instance == null)
			instance = new ALawEncoder();
			
		return instance;
	}
	
	public int encodeALaw(short [] in, int off, byte [] out, int len)
	{
		int outOffset;
		int pcmVal;
		int mask;
		int seg;
		byte uval;

		outOffset = off;
		
		for (int i = 0; outOffset < off+len; outOffset++, i++) {
			pcmVal = in[i];	// 2 bytes

			if (pcmVal >= 0) {
				mask = 0xD5;
			} else {
				mask = 0x55;
				pcmVal = -pcmVal;
			}

			// find segment
			for (seg = 0; seg < 8; seg++) {
				// Picks the first segment whose bound covers the magnitude. For example, 1000
				// falls in segment 2, 1000 >> 5 leaves 15 as the low four bits, and (0x20 | 15) ^
				// 0xD5 gives 0xFA.
				if (pcmVal <= ALawTables.segmentEnds[seg])
					break;
			}

			/* Combine the segment and quantization bits,
			 * then apply the sign mask.
			 */
			uval = (byte) (((seg << 4) | ((pcmVal >> ((seg > 0) ? (seg + 3) : 4)) & 0xF)) ^ mask);

			out[outOffset] = uval;
		}

		return len;
	}

}
