package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

import app.misc.util.MiscUtils;

/**
 * Moves the message list to cursorCount as read when this runs, not when built.
 */
class ScrollToEndRunnable implements Runnable {
	final SendMessageActivity activity;
	ScrollToEndRunnable(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void run() {
		Log.d("Going to position", MiscUtils.newBuilder("").append(activity.cursorCount).toString());
		activity.messageList.setSelection(activity.cursorCount);
	}
}
