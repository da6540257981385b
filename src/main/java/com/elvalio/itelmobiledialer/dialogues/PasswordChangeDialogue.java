/*
 * Changes the password stored in the "MobileDialer" preferences after the current one is entered.
 * On a match the new password is committed and a "start_registration" broadcast is sent over
 * LocalBroadcastManager; otherwise a toast is shown and both fields are cleared.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.inaani_pro.R;

public class PasswordChangeDialogue extends Activity {
	
	private EditText oldPasswordField;
	private EditText newPasswordField;
	
	public void onCancel(View v) {
		finish();
	}

	public void onChangePassword(View v) {
		String oldPassword = oldPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();

		// Both fields must be non-empty and the old entry must equal the stored password; when
		// none is stored the default is the new entry, so old "abc" with new "abc" passes while
		// old "abc" with new "xyz" fails.
		boolean passwordCorrect = oldPasswordField.getText().length() != 0 && newPasswordField.getText().length() != 0 && getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("password", newPasswordField.getText().toString()).equals(oldPasswordField.getText().toString());

		if (passwordCorrect) {
			// commit writes synchronously, so the new password is stored before the registration
			// broadcast below is sent.
			getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("password", newPassword).commit();

			synchronized (this) {
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("start_registration", "");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}

			finish();
		} else {
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();

			// Both fields are cleared on failure so the user retypes them.
			oldPasswordField.setText("");
			newPasswordField.setText("");
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_password_change);
		setTitle(R.string.change_password_title);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		oldPasswordField = (EditText) findViewById(R.id.old_password);
		newPasswordField = (EditText) findViewById(R.id.new_password);
	}

	

}
