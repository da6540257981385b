/*
 * Asks whether an outgoing number should be placed through this app. Yes brings RootActivity to
 * the front and broadcasts "startcall" with the number reduced to digits to the dialpad; No clears
 * DialerService.canPlaceCall and hands the number to the system ACTION_CALL handler.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.inaani_pro.R;

public class OutgoingCallDialogue extends Activity {
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_outgoing);
		setTitle(R.string.app_name);
		TextView msg = (TextView) findViewById(R.id.msg);
		phoneNumber = getIntent().getStringExtra("phonenumber");
		msg.setText("Do you want to make this call using " + getString(R.string.app_name));
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is treated as No and consumed; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onNo(null);
			return true;
		}
		return false;
	}

	public void onNo(View view) {
		// The static flag is cleared before the call is handed to the system.
		DialerService.canPlaceCall = false;
		Intent intent = new Intent(Intent.ACTION_CALL);
		// The number is URI-encoded so characters such as '#' or '+' survive inside the tel: URI.
		String encodedPhoneNumber = Uri.encode(phoneNumber.toString());
		intent.setData(Uri.parse("tel:"+encodedPhoneNumber));
		startActivity(intent);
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
	}

	public void onYes(View view) {

		Intent intent = new Intent(this, RootActivity.class);
		// SINGLE_TOP reuses RootActivity if it is already on top instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		
		intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		// Every non-digit is stripped, so "+1 (555) 010" becomes "1555010".
		intent.putExtra("startcall", phoneNumber.replaceAll("\\D", ""));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
