/*
 * Hides the options panel, then opens the people picker under request code 1002. The picker is
 * limited to the group's members by "showonlygroupmembers", and the current member numbers go
 * along as "existingnumbers".
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

class PickGroupMembersClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	PickGroupMembersClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		activity.optionsLayout.setVisibility(View.GONE);
		Intent intent = new Intent(activity,
				IMSPeopleSelectionActivity.class);
		intent.putExtra("showonlygroupmembers", true);
		intent.putExtra("existingnumbers", activity.groupNumbers);
		activity.startActivityForResult(intent, 1002);
	}
}
