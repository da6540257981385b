/*
 * Forwards each checked-state change of the Bluetooth toggle to
 * CallFrameGUIActivity.onBluetoothToggled, along with the call screen given at construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

class CallFrameBluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    CallFrameBluetoothToggleListener(CallFrameGUIActivity screen) {
        this.activity = screen;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        CallFrameGUIActivity.onBluetoothToggled(activity, checked);
    }
};
