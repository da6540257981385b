/*
 * On confirm, takes the entered op code, stores it on the GUI and under the op_code preference,
 * then has the parent RootActivity reconnect its network.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

class DialerOpCodeListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;
    final EditText text;

    DialerOpCodeListener(ITelMobileDialerGUI gui, EditText text) {
        this.gui = gui;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gui.pendingText = text.getText().toString();

        // commit writes synchronously, so the value is already persisted when the reconnect
        // starts.
        gui.preferences.edit().putString("op_code", gui.pendingText).commit();

        synchronized (gui) {
            // The GUI's parent activity must be a RootActivity, or this cast throws.
            RootActivity rootActivity = (RootActivity) gui.getParent();
            rootActivity.reconnectNetwork();
        }
    }
};
