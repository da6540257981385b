package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

class UpdateFailedToast implements Runnable {

    UpdateFailedToast(CheckTopUpStatusTask checktopupstatustask) {
        this.checktopupstatustask = checktopupstatustask;
    }

    /**
     * Posted through the activity handler, because doInBackground runs off the UI thread and
     * cannot show a toast there.
     */
    public void run() {
        Toast.makeText(
                checktopupstatustask.activity,
                R.string.update_failed_alert, Toast.LENGTH_LONG)
                .show();
    }

    final CheckTopUpStatusTask checktopupstatustask;

}
