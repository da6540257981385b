package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Shows the emoticon pad when it is hidden and hides it when it is shown.
 */
class ToggleVisibilityListener implements View.OnClickListener {
	final SendMessageActivity activity;
	ToggleVisibilityListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		if (activity.emoPad.getVisibility() == View.VISIBLE) {
			activity.emoPad.setVisibility(View.GONE);
		}
		else {
			activity.emoPad.setVisibility(View.VISIBLE);
		}
	}
}
