/*
 * Click handling for one SendMessageActivity: each click sets its options layout to GONE, which
 * also frees the layout space it took.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Closes the options panel.
 */
class CloseClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	CloseClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
	}
}
