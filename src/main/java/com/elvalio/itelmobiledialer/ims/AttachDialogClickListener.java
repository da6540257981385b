package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens the group rename dialog and hides the attach panel right after showing it. A name is
 * applied only when the dialog returns a non-null one.
 */
class AttachDialogClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	AttachDialogClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		SendMessageActivity.changeGroupNameDialog dialog = new SendMessageActivity.changeGroupNameDialog();
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog.getGroupName() != null) {
					SendMessageActivity.changeGroupName(activity, dialog.getGroupName());
				}
				dialog.dismissDialog();
			}
		});
		dialog.setNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismissDialog();
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		activity.hideAttachPanel();
	}
}
