/*
 * Prompts for an incoming call, showing the caller's contact name or number, and lets the user
 * accept or reject. Accepting opens CallFrameGUIActivity and broadcasts "acceptcall", rejecting
 * broadcasts "rejectcall", both over LocalBroadcastManager with the number as value. A local
 * receiver closes the prompt when the dialer sends "stop_dialogue", and the accepted flag keeps
 * leaving the screen after accepting from being sent as a reject.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

public class IncomingCallDialogue extends Activity {
	private String phoneNumber;
	private boolean accepted = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy; a broadcast on that action without the
	 * stop_dialogue key is ignored.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("stop_dialogue"))
			{
				finish();
			}
		}

	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_incoming);
		setTitle(R.string.app_name);
		TextView msg = (TextView) findViewById(R.id.msg);
		phoneNumber = getIntent().getStringExtra("phonenumber");
		String name = ContactUtils.getContactName(this, phoneNumber);
		// Falls back to the raw number when no contact name is found.
		if (name == null) {
			name = phoneNumber;
		}
		msg.setText(getString(R.string.incoming_call_from) + " " + name);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// These flags let the prompt show over the lock screen, turn the display on and keep it on
		// while the prompt is visible.
		getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		// Re-enables the keyguard through a new KeyguardLock when the prompt is destroyed.
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyApp");
		kl.reenableKeyguard();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back counts as rejecting the call and is consumed; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onNo(null);
			return true;
		}
		return false;
	}

	public void onNo(View view) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("rejectcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving through Home rejects the call unless onYes already ran; onYes sets accepted
		// before finishing so this check skips the reject.
		if (!accepted) {
			onNo(null);
		}
	}

	public void onYes(View view) {

		// The call screen is told the call is incoming and came from this dialogue.
		Intent intent = new Intent(this, CallFrameGUIActivity.class);
		intent.putExtra("from_dialer", "incoming");
		intent.putExtra("number", phoneNumber);
		intent.putExtra("fromDialogue", true);

		startActivity(intent);
		intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("acceptcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		accepted = true;
		finish();

	}
}
