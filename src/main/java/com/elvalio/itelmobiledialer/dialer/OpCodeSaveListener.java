/*
 * On confirm, saves the entered text as the op_code preference and then restarts RootActivity's
 * SIP provider.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

class OpCodeSaveListener implements DialogInterface.OnClickListener {
    final RootActivity activity;
    final EditText text;

    OpCodeSaveListener(RootActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String opCode = text.getText().toString();

        // commit writes synchronously, so the value is stored before the provider restart runs.
        activity.preferences.edit().putString("op_code", opCode).commit();

        activity.restartSipProvider();
    }
};
