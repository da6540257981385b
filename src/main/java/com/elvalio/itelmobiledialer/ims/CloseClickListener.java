package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Closes the attach panel through the activity's own hide routine.
 */
class CloseClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	CloseClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		activity.hideAttachPanel();
	}
}
