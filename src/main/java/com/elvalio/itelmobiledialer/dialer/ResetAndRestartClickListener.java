/*
 * Resets the dialer and relaunches it: clears the op-code-changed flag, deletes the stored STUN
 * info file, resets the in-memory copy, finishes RootActivity and schedules it to start again.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

class ResetAndRestartClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    ResetAndRestartClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Options.opCodeChanged = false;

        activity.deleteFile("STUN_INFO_");
        SIPProvider.getStunInfo().reset();

        activity.finish();

        Intent i = new Intent(activity, RootActivity.class);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent under request code 123456, so only
        // this one fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity,
                123456,
                i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);

        // The RTC alarm fires at now plus 1000 ms, so RootActivity starts again about one second
        // after this one finishes; RTC does not wake a sleeping device.
        alarmManager.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 1000,
                pendingIntent);

        Options.opCodeChanged = false;
    }
};
