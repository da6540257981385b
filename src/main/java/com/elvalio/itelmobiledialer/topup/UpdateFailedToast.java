/*
 * Runnable that shows a long update-failed toast over the activity of the task that created it;
 * CheckTopUpStatusTask posts it when a connect or write fails.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

class UpdateFailedToast implements Runnable {

    UpdateFailedToast(CheckTopUpStatusTask task) {
        this.task = task;
    }

    public void run() {
        Toast.makeText(
                task.activity,
                R.string.update_failed_alert, Toast.LENGTH_LONG)
                .show();
    }

    final CheckTopUpStatusTask task;

}
