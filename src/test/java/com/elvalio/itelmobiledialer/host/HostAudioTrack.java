// The device's loudspeaker, the host's part of AudioTrack: the samples the app writes are kept in
// order, and a blocking write lasts as long as its samples take to play, as on a device.
package com.elvalio.itelmobiledialer.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
	private static final List<short[]> written = new ArrayList<>();
	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		synchronized (written) {
			written.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
		}
		if (isBlocking) {
			try {
				Thread.sleep(sizeInShorts * 1000L / track.getSampleRate());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return sizeInShorts;
	}

	/** Every write since the last call, in order. */
	public static List<short[]> played() {
		synchronized (written) {
			List<short[]> played = new ArrayList<>(written);
			written.clear();
			return played;
		}
	}
}
