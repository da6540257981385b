package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

import app.misc.util.MiscUtils;

/**
 * Moves the message list to cursorCount as read when this runs, not when built.
 */
class ScrollToSelectedRunnable implements Runnable {
	final SendMessageActivity activity;
	ScrollToSelectedRunnable(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void run() {
		Log.d("Going to position", MiscUtils.newBuilder("").append(activity.cursorCount).toString());
		activity.messageList.setSelection(activity.cursorCount);
	}
}
