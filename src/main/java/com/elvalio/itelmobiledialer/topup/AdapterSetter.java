package com.elvalio.itelmobiledialer.topup;

class AdapterSetter implements Runnable {

    AdapterSetter(TopUpLogReportActivity topuplogreportactivity) {
        activity = topuplogreportactivity;
    }

    /**
     * Rebuilds the list adapter from the current top-up log, passing "date"; it touches views, so
     * it must run on the UI thread.
     */
    public void run() {
        TopUpLogReportActivity.TopUpLogAdapter topuplogreportactivity_topuplogadapter = activity.new TopUpLogAdapter(
                activity.topUpApi.getTopupLogs(), "date");
        activity.topUpHistoryList
                .setAdapter(topuplogreportactivity_topuplogadapter);
    }

    final TopUpLogReportActivity activity;
}
