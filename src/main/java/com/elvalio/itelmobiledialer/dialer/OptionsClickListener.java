/*
 * Opens the Options activity from RootActivity for a result under request code 100010, so the
 * outcome is delivered to RootActivity's onActivityResult.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

class OptionsClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    OptionsClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivityForResult(new Intent(activity, Options.class), 100010);
    }
};
