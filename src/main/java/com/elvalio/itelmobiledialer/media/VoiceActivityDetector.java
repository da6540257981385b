package com.elvalio.itelmobiledialer.media;

/**
 * All state is static, so every caller shares and adapts one peak and floor.
 */
public class VoiceActivityDetector {

	private static boolean first = true;
	private static double ratio = 0.95;
	private static double peak;
	private static double floor;
	private static double growthFactor   = 1.0001;

	/**
	 * Walks the input in frames of 80 samples; returns false as soon as a frame
	 * rises above the adaptive threshold, true if none does.
	 */
	public static boolean isSilent(short wave[],int inputSize) {
		boolean vad;

		double FrameRms = 0;
		double prevRatio;
		long rms;
		int ii = 0;
		int frameEnd;

		while (ii < inputSize) {

			frameEnd = ii + 80;
			FrameRms = 0;
			float temp = 1.0f / 80;
			for( ; ii < frameEnd; ii++){
				FrameRms += (long) ((long) (wave[ii] * wave[ii]) * temp);
			}
			rms = (long)Math.pow(FrameRms, 0.5);
			// initialize or adjust peak/floor
			if(first) {
				peak  = rms;
				floor = 100;
				first=false;
			}

			if(rms>peak) {
				peak=rms;
			}

			if(rms < floor) {
				if( (int)rms == 0 ){ // if silence then set floor minimum to 100
					floor = 100;
				}else{
					floor=rms;
				}
				growthFactor =1.0001;
			} else {
				// Compounds each frame without a new minimum, so the floor climbs faster the
				// longer it goes unreset.
				growthFactor *= 1.0001;
			}

			prevRatio = ratio;
			ratio=(peak-floor)/peak;

			// is voice on? (uses the ratio from the previous frame)

			vad = rms > (long) (prevRatio*floor+(1.0-prevRatio)*peak);
			// increase floor slightly
			floor *= growthFactor;


			if(vad) {
				return false;
			}


		}


		return true;
	}

}
