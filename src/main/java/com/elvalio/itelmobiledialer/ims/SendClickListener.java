/*
 * Sends the composed message through SendMessageActivity.sendMessage on each click of the bound
 * view.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

class SendClickListener implements View.OnClickListener {
	final SendMessageActivity activity;
	SendClickListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public void onClick(View view) {
		SendMessageActivity.sendMessage(activity);
	}
}
