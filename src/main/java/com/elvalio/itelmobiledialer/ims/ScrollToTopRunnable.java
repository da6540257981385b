/*
 * When run, logs and moves the activity's message list selection to the first item, position 0.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

class ScrollToTopRunnable implements Runnable {
	final SendMessageActivity activity;
	ScrollToTopRunnable(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void run() {
		Log.d("Going to position", "0");
		activity.messageList.setSelection(0);
	}
}
