package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class TonePlayer {

    private ToneGenerator toneGenerator;

    /**
     * Only tone types 0 to 11 play, for 150 ms at volume 60. Other values play nothing. One
     * generator serves every call, since releasing it would cut the tone off.
     */
    public void playTone(int DtmfToneType) {

        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        if (DtmfToneType > -1 && DtmfToneType < 12) {
            toneGenerator.startTone(DtmfToneType, 150);
        }
    }

}
