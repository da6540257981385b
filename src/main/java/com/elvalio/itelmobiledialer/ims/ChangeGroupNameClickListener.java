package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens the group rename dialog and hides the options panel right after showing it. A name is
 * applied only when the dialog returns a non-null one.
 */
class ChangeGroupNameClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	ChangeGroupNameClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		SendMessageActivity.ChangeGroupNameDialog dialog = new SendMessageActivity.ChangeGroupNameDialog();
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog.getGroupName() != null) {
					SendMessageActivity.changeGroupName(activity, dialog.getGroupName());
				}
				dialog.dismiss();
			}
		});
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		activity.optionsLayout.setVisibility(View.GONE);
	}
}
