package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

import app.misc.util.MiscUtils;

/**
 * Jumps the message list to loadedCount as it stands when run.
 */
class ScrollToLastRunnable implements Runnable {
	final SendMessageActivity activity;
	ScrollToLastRunnable(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void run() {
		Log.d("Going to position", MiscUtils.newBuilder("").append(activity.loadedCount).toString());
		activity.messageList.setSelection(activity.loadedCount);
	}
}
