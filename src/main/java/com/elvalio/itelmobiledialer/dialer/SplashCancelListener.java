/*
 * When its dialog is cancelled, hands the splash screen to the static SplashScreen.finishScreen
 * routine.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class SplashCancelListener implements DialogInterface.OnCancelListener {
    final SplashScreen screen;

    SplashCancelListener(SplashScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCancel(DialogInterface d) {
        SplashScreen.finishScreen(screen);
    }
};
