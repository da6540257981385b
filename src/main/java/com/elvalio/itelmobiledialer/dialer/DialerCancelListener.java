/*
 * When the dialog is cancelled, calls ITelMobileDialerGUI.terminate with the screen this listener
 * was built for.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class DialerCancelListener implements DialogInterface.OnCancelListener {
    final ITelMobileDialerGUI gui;

    DialerCancelListener(ITelMobileDialerGUI screen) {
        this.gui = screen;
    }

    @Override
    public void onCancel(DialogInterface d) {
        ITelMobileDialerGUI.terminate(gui);
    }
};
