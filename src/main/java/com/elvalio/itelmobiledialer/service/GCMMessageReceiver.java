package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's messages (an incoming call for the account): when DialerService is
 * not running it is started, and marked so that it stops again once that call has finished.
 */
public class GCMMessageReceiver extends BroadcastReceiver {
    public static boolean startedFromPush;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DialerService.instance == null) {
            startedFromPush = true;
            context.startService(new Intent(context, DialerService.class));
        }
    }
}
