/*
 * Relays each checked-state change of the speaker toggle to CallFrameGUIActivity.onSpeakerToggled,
 * along with the call screen held since construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

class CallFrameSpeakerToggleListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    CallFrameSpeakerToggleListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivity.onSpeakerToggled(activity, isChecked);
    }
}
