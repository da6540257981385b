package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the attach options, then requests contacts permission for every group member or for the
 * single contact.
 */
class HideAndSendClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	HideAndSendClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		activity.attachOptions.setVisibility(View.GONE);
		if (SendMessageActivity.isGroup) {
			SendMessageActivity.requestContactsPermission(activity, activity.existingNumbers);
		}
		else {
			SendMessageActivity.requestContactsPermission(activity, new String[]{SendMessageActivity.contactNumber});
		}
	}
}
