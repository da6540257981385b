/*
 * Passes the new checked state of an option toggle to the held call screen's onOptionToggled
 * method; which button changed is not passed on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

class CallFrameOptionToggleListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    CallFrameOptionToggleListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.onOptionToggled(isChecked);
    }
}
