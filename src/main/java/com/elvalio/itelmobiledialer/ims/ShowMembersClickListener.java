package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the options panel, then shows the members dialog for every group member or for the
 * single contact.
 */
class ShowMembersClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	ShowMembersClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
		if (SendMessageActivity.isGroup) {
			SendMessageActivity.showGroupMembersDialog(activity, activity.groupNumbers);
		}
		else {
			SendMessageActivity.showGroupMembersDialog(activity, new String[]{SendMessageActivity.currentNumber});
		}
	}
}
