/*
 * Keeps the ter voice gain in step with a seek bar: each progress change sets the call screen's
 * level, copies it into the shared STUN info, then refreshes and labels the bar.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

class CallFrameTerVoiceGainListener implements SeekBar.OnSeekBarChangeListener {
    final CallFrameGUIActivity activity;

    CallFrameTerVoiceGainListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is shifted up by one, so progress 0 gives level 1 and progress 4 gives level 5.
        this.activity.terVoiceGainLevel = progress + 1;
        SIPProvider.getStunInfo().terVoiceGain = activity.terVoiceGainLevel;
        CallFrameGUIActivity.refreshSeekBar(activity, seekBar);
        CallFrameGUIActivity.showVoiceGain(activity, seekBar, activity.terVoiceGainLevel);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

}
