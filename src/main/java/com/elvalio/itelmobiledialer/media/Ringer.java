package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Rings for an incoming call: plays the device ringtone and vibrates, as the ringer mode allows.
 * While ringing, MediaDataPlayer drops received media and leaves the audio mode alone.
 */
public class Ringer {
	public static volatile boolean ringing = false;

	private Context context;
	private AudioManager audioManager;
	private Vibrator vibrator;
	private Ringtone ringtone;

	public Ringer(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public synchronized void startRinging() {
		if (ringing)
			return;
		ringing = true;

		int ringerMode = audioManager.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
			// one second on, one second off, repeated from the start
			vibrator.vibrate(new long[] {0, 1000, 1000}, 0);
		}
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
			if (ringtone != null)
				ringtone.play();
		}
	}

	/**
	 * mediaEnabled: the call was answered, so the audio mode that startRingback left alone while
	 * ringing is set for the call now; otherwise it goes back to normal.
	 */
	public synchronized void stopRinging(boolean mediaEnabled) {
		ringing = false;
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		vibrator.cancel();
		audioManager.setMode(mediaEnabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
	}
}
