/*
 * Runnable that builds a new TopUpLogAdapter from the activity's stored top-up logs, passing
 * "date" as the second argument, and sets it on the history list.
 */
package com.elvalio.itelmobiledialer.topup;

class AdapterSetter implements Runnable {

    AdapterSetter(TopUpLogReportActivity logActivity) {
        activity = logActivity;
    }

    public void run() {
        TopUpLogReportActivity.TopUpLogAdapter adapter = activity.new TopUpLogAdapter(
                activity.database.getTopupLogs(), "date");
        activity.topUpHistoryList
                .setAdapter(adapter);
    }

    final TopUpLogReportActivity activity;
}
