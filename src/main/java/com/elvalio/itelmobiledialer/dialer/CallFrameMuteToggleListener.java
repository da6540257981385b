/*
 * Relays each checked-state change of the mute toggle to CallFrameGUIActivity.onMuteToggled, along
 * with the call screen supplied at construction; the button itself is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

class CallFrameMuteToggleListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    CallFrameMuteToggleListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivity.onMuteToggled(activity, isChecked);
    }
}
