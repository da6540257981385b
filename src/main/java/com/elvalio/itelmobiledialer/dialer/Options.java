/*
 * Edits the account and call-routing settings kept in the "MobileDialer" shared preferences.
 * onCreate reads a serialized StunInfo from the private file "STUN_INFO_", or uses a new one if
 * that fails, then fills the fields from prefs and hides the sections those flags rule out. Radio
 * choices are saved as soon as they are clicked. onOk validates the text fields, commits them,
 * raises opCodeChanged when the operator code differs, and broadcasts a start_registration
 * request. It then either finishes or hands control back to the hosting RootActivity. onResume
 * reloads the text fields from prefs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.VersionInfo;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.ObjectInputStream;
import java.util.ArrayList;

public class Options extends Activity {
	/**
	 * Static and shared across instances: set by onOk only when the stored operator code actually
	 * changes, and never cleared here, so readers elsewhere must reset it.
	 */
	public static boolean opCodeChanged = false;
	/**
	 * The same "MobileDialer" file is read in onCreate and onResume and written by onOk and
	 * onRadioButtonClicked.
	 */
	private SharedPreferences prefs;
	private EditText usernameField, passwordField, phoneField, operatorCodeField;
	private Spinner accessNumberSpinner, languageSpinner;
	private EditText pinField, callThroughPassField;

	private LinearLayout voipOptionsLayout;

	private LinearLayout passwordOptionsLayout;

	private LinearLayout callThroughOptionsLayout;

	private LinearLayout callThroughOptionalLayout;

	/**
	 * Provisioning flags and lists that decide which rows are shown and which fields onOk
	 * requires; never null after onCreate.
	 */
	private StunInfo stunInfo;

	/**
	 * Linear scan that returns the first position equal to seek, or 0 when there is no match or
	 * the list is empty. For example, ["en","fr"] with "de" gives 0, so the spinner falls back to
	 * its first item.
	 */
	private int findIndex(ArrayList<String> list, String seek) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(seek))
				return i;
		}
		return 0;
	}

	/**
	 * When this screen is embedded, getParent is taken to be a RootActivity and switched to the
	 * dialpad tab; when it runs on its own the parent is null and the activity just finishes.
	 */
	public void returnToParent() {
		RootActivity parent = (RootActivity) getParent();
		if (parent != null)
			parent.showDialpadTab();
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		// In IM mode or while ITelMobileDialerGUI.firstLaunch is set, back behaves normally;
		// otherwise the host is asked to show the dialpad.
		if (stunInfo.IM || ITelMobileDialerGUI.firstLaunch) {
			super.onBackPressed();
		} else {
			returnToParent();
		}
	}

	/**
	 * Cancels with RESULT_CANCELED in IM mode, or on a first launch without auto-provisioning,
	 * which is the same test onOk uses; otherwise it only switches tabs and sets no result.
	 */
	public void onCancel(View w) {
		if (stunInfo.IM || (ITelMobileDialerGUI.firstLaunch && !stunInfo.AUTO_PROVISION)) {
			setResult(RESULT_CANCELED);
			finish();
		} else
			returnToParent();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_inaani);
		prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

		stunInfo = null;
		try {
			ObjectInputStream input = new ObjectInputStream(openFileInput("STUN_INFO_"));
			stunInfo = (StunInfo) input.readObject();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (stunInfo == null)
			stunInfo = new StunInfo();

		stunInfo.VOIP = true;
		voipOptionsLayout = (LinearLayout) findViewById(R.id.voip_options);
		callThroughOptionsLayout = (LinearLayout) findViewById(R.id.callthrough_options);
		callThroughOptionalLayout = (LinearLayout) findViewById(R.id.callthrough_optional_options);

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		phoneField = (EditText) findViewById(R.id.phone);
		operatorCodeField = (EditText) findViewById(R.id.operator_code);

		accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
		languageSpinner = (Spinner) findViewById(R.id.language);

		pinField = (EditText) findViewById(R.id.pin);
		callThroughPassField = (EditText) findViewById(R.id.callThrough_pass);

		usernameField.setText(prefs.getString("username", ""));
		passwordField.setText(prefs.getString("password", ""));
		phoneField.setText(prefs.getString("phone", ""));
		operatorCodeField.setText(prefs.getString("op_code", ""));

		passwordOptionsLayout =  (LinearLayout) findViewById(R.id.password_options);

		TextView changePassText = (TextView)findViewById(R.id.change_pass_text);
		changePassText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Options.this, SettingsChangeActivity.class));
			}
		});


		// The change-password row is offered only to auto-provisioned accounts.
		if (stunInfo.AUTO_PROVISION == false)
		{
			passwordOptionsLayout.setVisibility(View.GONE );
		}
		if (!stunInfo.VOIP) {
			callThroughOptionalLayout.setVisibility(View.GONE );
			voipOptionsLayout.setVisibility(View.GONE );	
			
		}

		if (!stunInfo.CALLTHROUGH) {

			callThroughOptionsLayout.setVisibility(View.GONE );
			callThroughOptionalLayout.setVisibility(View.GONE);
		} else {

			// Records whether any call-through row stays visible; if none does, the separator is
			// hidden at the end of this branch.
			boolean enableSeparator = false;
			if (stunInfo.country.size() > 1) {
				enableSeparator = true;
				// The spinner shows stunInfo.country entries, but both the saved selection and
				// onOk read the same position from stunInfo.accessNumbers.
				ArrayAdapter<String> countrySpinnerArrayAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, stunInfo.country);
				countrySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				accessNumberSpinner.setAdapter(countrySpinnerArrayAdapter);
				// With no saved "access", the default access number is looked up, and findIndex
				// selects position 0 if it is not in the list.
				String savedValue = prefs.getString("access", stunInfo.defaultAccessNumber.toString());
				accessNumberSpinner.setSelection(findIndex(stunInfo.accessNumbers, savedValue));
			} else
				findViewById(R.id.accessnobar).setVisibility(View.GONE);

			if (stunInfo.language.size() > 1) {
				enableSeparator = true;
				ArrayAdapter<String> languageSpinnerArrayAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, stunInfo.language);
				languageSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				languageSpinner.setAdapter(languageSpinnerArrayAdapter);
				String savedValue = prefs.getString("language", stunInfo.defaultLanguage.toString());
				languageSpinner.setSelection(findIndex(stunInfo.languageId, savedValue));
			} else
				findViewById(R.id.languagebar).setVisibility(View.GONE);

			// DID_AUTHENTICATION_TYPE 0 hides the PIN row, any other value shows it, and 2 also
			// shows the password row. onOk enforces the matching required fields.
			if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
				enableSeparator = true;
				pinField.setText(prefs.getString("PIN", ""));
			} else
				findViewById(R.id.pinbar).setVisibility(View.GONE);

			if (stunInfo.DID_AUTHENTICATION_TYPE == 2)
				callThroughPassField.setText(prefs.getString("pass", ""));
			else
				findViewById(R.id.passbar).setVisibility(View.GONE);

			if (!enableSeparator) {
				findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
			}
			RadioGroup alwaysAskGroup = (RadioGroup) findViewById(R.id.always_ask);
			// These preferences store the radio button's resource id itself, so the value goes
			// straight to RadioGroup.check; the default picks the "no" button.
			int checkedId = prefs.getInt("alwaysask", R.id.always_ask_no);
			alwaysAskGroup.check(checkedId);

			RadioGroup wifiOnGroup = (RadioGroup) findViewById(R.id.wifi_on);
			checkedId = prefs.getInt("wifion", R.id.wifi_on_voip);
			wifiOnGroup.check(checkedId);

			RadioGroup gOnGroup = (RadioGroup) findViewById(R.id.g_on);
			checkedId = prefs.getInt("gon", R.id.g_on_voip);
			gOnGroup.check(checkedId);

			// When "always ask" is yes, the per-network Wi-Fi and mobile-data choices are hidden,
			// mirroring what onRadioButtonClicked does live.
			checkedId = prefs.getInt("alwaysask", R.id.always_ask_no);
			if (checkedId == R.id.always_ask_yes) {
				findViewById(R.id.wifionbar).setVisibility(View.GONE);
				findViewById(R.id.gonbar).setVisibility(View.GONE);
			} else {
				findViewById(R.id.wifionbar).setVisibility(View.VISIBLE);
				findViewById(R.id.gonbar).setVisibility(View.VISIBLE);
			}

		}

		// Shown in every mode, outside the call-through block; these default to "yes" when nothing
		// is saved.
		RadioGroup integrateNativeGroup = (RadioGroup) findViewById(R.id.integrate_native);
		int checkedId = prefs.getInt("integratewithdialer", R.id.integrate_native_yes);
		integrateNativeGroup.check(checkedId);

		RadioGroup autoStartGroup = (RadioGroup) findViewById(R.id.autostart);
		checkedId = prefs.getInt("autostart", R.id.auto_start_yes);
		autoStartGroup.check(checkedId);
		
		TextView versionNumberText = (TextView)findViewById(R.id.version_no);
		versionNumberText.setText(VersionInfo.versionName);
	}

	public void onOk(View w) {
		String accessNumber = "";
		String language = "";
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String operator_code = operatorCodeField.getText().toString();
		String phone = phoneField.getText().toString();
		// Access number and language are read only in call-through mode, so the empty defaults are
		// what get saved otherwise.
		if (stunInfo.CALLTHROUGH) {
			// With zero entries the value is empty, and with one it is taken directly without
			// reading the spinner. Only with several does the spinner position pick the entry.
			if (stunInfo.accessNumbers.size() == 0)
				accessNumber = "";
			else if (stunInfo.accessNumbers.size() == 1)
				accessNumber = stunInfo.accessNumbers.get(0);
			else
				accessNumber = stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition());

			if (stunInfo.languageId.size() == 0)
				language = "";
			else if (stunInfo.languageId.size() == 1)
				language = stunInfo.languageId.get(0);
			else
				language = stunInfo.languageId.get(languageSpinner.getSelectedItemPosition());
		}
		String PIN = pinField.getText().toString();
		String callThroughPassword = callThroughPassField.getText().toString();
		// Checks run in order and stop at the first failure with a toast, leaving prefs untouched:
		// username and password first, then operator code, then the call-through PIN rules.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		if (operator_code.length() == 0) {
			Toast.makeText(this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		if (stunInfo.CALLTHROUGH) {
			// Type 1 needs only a PIN; type 2 needs both PIN and password.
			if (stunInfo.DID_AUTHENTICATION_TYPE == 1 && PIN.length() == 0) {
				Toast.makeText(this, R.string.blank_pin_alert, Toast.LENGTH_SHORT).show();
				return;
			}
			if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
				if (PIN.length() == 0 || callThroughPassword.length() == 0) {
					Toast.makeText(this, R.string.blank_pin_pass_alert, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		// A blank phone is saved as the username, so the "phone" pref is never stored empty from
		// here.
		if (phone.length() == 0)
			phone = username;
		// commit writes synchronously, so the values are on disk before the registration broadcast
		// below.
		prefs.edit().putString("username", username).putString("password", password).putString("phone", phone)
				.commit();
		if (stunInfo.CALLTHROUGH) {
			prefs.edit().putString("access", accessNumber).putString("PIN", PIN).putString("pass", callThroughPassword)
					.putString("language", language).commit();
		}
		// Comparing against the stored code keeps opCodeChanged false when the user re-saves an
		// unchanged code.
		if (!prefs.getString("op_code", "").equals(operator_code)) {
			prefs.edit().putString("op_code", operator_code).commit();
			opCodeChanged = true;
		}

		synchronized (this) {
			// Sent through the local broadcast manager on the GUI action; only the presence of the
			// "start_registration" extra carries meaning, since its value is empty.
			Intent startRegistration = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			startRegistration.putExtra("start_registration", "");

			LocalBroadcastManager.getInstance(Options.this).sendBroadcast(startRegistration);
		}
		// The result is set before finish so a caller started for a result sees RESULT_OK.
		setResult(RESULT_OK);
		if (stunInfo.IM || (ITelMobileDialerGUI.firstLaunch && !stunInfo.AUTO_PROVISION))
			finish();
		else
			returnToParent();
		// Clearing firstLaunch and storing it as "first_launch" makes later back presses outside IM
		// mode use returnToParent.
		ITelMobileDialerGUI.firstLaunch = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard when leaving, using the username field's window token.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
	}

	/**
	 * Each click is persisted immediately and is independent of onOk; an unchecked event writes
	 * nothing, so only the newly selected button in a group saves.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.wifi_on_voip:
			if (checked)
				prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
			break;
		case R.id.g_on_voip:
			if (checked)
				prefs.edit().putInt("gon", R.id.g_on_voip).commit();
			break;
		case R.id.wifi_on_call_through:
			if (checked)
				prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
			break;
		case R.id.g_on_call_through:
			if (checked)
				prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
			break;
		case R.id.integrate_native_yes:
			if (checked)
				prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
			break;
		case R.id.integrate_native_no:
			if (checked)
				prefs.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
			break;
		case R.id.auto_start_yes:
			if (checked)
				prefs.edit().putInt("autostart", R.id.auto_start_yes).commit();
			break;
		case R.id.auto_start_no:
			if (checked)
				prefs.edit().putInt("autostart", R.id.auto_start_no).commit();
			break;
		case R.id.always_ask_yes:
			if (checked) {
				prefs.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
				findViewById(R.id.wifionbar).setVisibility(View.GONE);
				findViewById(R.id.gonbar).setVisibility(View.GONE);
			}
			break;
		case R.id.always_ask_no:
			if (checked) {
				prefs.edit().putInt("alwaysask", R.id.always_ask_no).commit();
				findViewById(R.id.wifionbar).setVisibility(View.VISIBLE);
				findViewById(R.id.gonbar).setVisibility(View.VISIBLE);
			}
			break;

		}
	}

	@Override
	protected void onResume() {
		// Reloads the text fields and language from prefs on every resume, so values committed
		// while this screen was paused appear here and unsaved edits are discarded.
		usernameField.requestFocus();
		super.onResume();
		usernameField.setText(prefs.getString("username", ""));
		passwordField.setText(prefs.getString("password", ""));
		phoneField.setText(prefs.getString("phone", ""));
		operatorCodeField.setText(prefs.getString("op_code", ""));

		pinField.setText(prefs.getString("PIN", ""));
		callThroughPassField.setText(prefs.getString("pass", ""));
		languageSpinner.setSelection(findIndex(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
	}
}
