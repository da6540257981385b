package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

import app.misc.util.MiscUtils;

/**
 * Jumps the message list to lastPosition as it stands when run.
 */
class ScrollToLastRunnable implements Runnable {
	final SendMessageActivity activity;
	ScrollToLastRunnable(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void run() {
		Log.d("Going to position", MiscUtils.newBuilder("").append(activity.lastPosition).toString());
		activity.listView.setSelection(activity.lastPosition);
	}
}
