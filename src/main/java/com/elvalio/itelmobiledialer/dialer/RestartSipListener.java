/*
 * On confirm, saves the entered op code under op_code and sends a local dialer GUI broadcast with
 * a restart_sip_provider extra, leaving the restart to whichever receiver handles that action.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class RestartSipListener implements DialogInterface.OnClickListener {
    final SplashScreen screen;
    final EditText text;

    RestartSipListener(SplashScreen screen, EditText text) {
        this.screen = screen;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String opCode = text.getText().toString();

        // commit writes synchronously, so the value is stored before the broadcast goes out.
        screen.preferences.edit().putString("op_code", opCode).commit();

        synchronized (screen) {
            Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // The extra holds an empty string; receivers can recognise the request by its key.
            sendIntent.putExtra("restart_sip_provider", "");
            LocalBroadcastManager.getInstance(screen).sendBroadcast(sendIntent);
        }
    }
};
