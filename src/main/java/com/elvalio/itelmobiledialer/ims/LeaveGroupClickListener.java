/*
 * A click leaves the current group: it broadcasts a "leavegroup" intent carrying the static
 * groupId on the app-local broadcast manager, then finishes the activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.misc.util.MiscUtils;

class LeaveGroupClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	LeaveGroupClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		// groupId is read from the static field at click time, not when the listener was built.
		Intent intent = MiscUtils.buildIntent("com.elvalio.itelmobiledialer.dialerguiintent", "leavegroup", SendMessageActivity.groupId);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		activity.finish();
	}
}
