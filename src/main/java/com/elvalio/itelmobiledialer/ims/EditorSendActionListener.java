/*
 * Sends the composed message through SendMessageActivity.sendMessage on every editor action,
 * whatever its action id or key event.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorSendActionListener implements TextView.OnEditorActionListener {
	final SendMessageActivity activity;
	EditorSendActionListener(SendMessageActivity a) {
		activity = a;
	}
	@Override
	public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		SendMessageActivity.sendMessage(activity);
		// Returning false leaves the action unconsumed, so the text view still runs its own
		// default handling.
		return false;
	}
}
