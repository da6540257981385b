package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Flips the expanded flag and the attach panel's visibility together, keeping the two in step.
 */
class ToggleVisibilityListener implements View.OnClickListener {
	final SendMessageActivity activity;
	ToggleVisibilityListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		if (activity.expanded) {
			activity.expanded = false;
			activity.attachPanel.setVisibility(View.GONE);
		}
		else {
			activity.expanded = true;
			activity.attachPanel.setVisibility(View.VISIBLE);
		}
	}
}
