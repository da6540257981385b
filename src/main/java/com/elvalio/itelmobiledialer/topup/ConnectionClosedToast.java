/*
 * Runnable that, when run, shows a short connection-closed toast over the given activity, for
 * posting to a UI-thread handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

class ConnectionClosedToast implements Runnable {

    ConnectionClosedToast(TopUpLogReportActivity logActivity) {
        activity = logActivity;
    }

    public void run() {
        Toast.makeText(activity,
                R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }

    final TopUpLogReportActivity activity;
}
