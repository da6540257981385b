/*
 * Launches RootActivity as a new-task launcher start whenever this receiver gets a broadcast. It
 * skips the launch only when the int stored under autostart in the MobileDialer preferences
 * differs from the auto_start_yes id; a missing or non-int value counts as yes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.inaani_pro.R;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        int auto_start = R.id.auto_start_yes;

        try {
            SharedPreferences options = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            auto_start = options.getInt("autostart", R.id.auto_start_yes);
        } catch (ClassCastException e) {
            // The stored value is not an int; fall back to auto start.
            auto_start = R.id.auto_start_yes;
        }

        if (R.id.auto_start_yes == auto_start) {
            Intent in = new Intent(context, RootActivity.class);
            in.setAction(Intent.ACTION_MAIN);
            in.addCategory(Intent.CATEGORY_LAUNCHER);
            // Needed because the context here is not an activity, and starting an activity from
            // such a context without a new task throws.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        }
    }

}
