/*
 * Hides the options panel, then opens the people picker under request code 1001, so the activity
 * gets the choice back under that code. The numbers already in the chat go along as
 * "existingnumbers".
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

class PickContactsClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	PickContactsClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
		Intent intent = new Intent(activity,
				IMSPeopleSelectionActivity.class);
		// A one-to-one chat passes its single current number and also asks the picker to show a
		// group name; a group passes all its member numbers.
		if (!SendMessageActivity.isGroup) {
			intent.putExtra("showgroupname", true);
			intent.putExtra("existingnumbers", new String[]{SendMessageActivity.currentNumber});
		}
		else {
			intent.putExtra("existingnumbers", activity.groupNumbers);
		}
		activity.startActivityForResult(intent, 1001);
	}
}
