/*
 * Looks up the call rate for a typed number. Each text change sends a get_rate_duration request as
 * a local broadcast. The reply comes back on the dialpad filter and is shown only while input
 * remains. The same receiver handles balance and registration updates, which are posted through a
 * UI-thread Handler. Picking a contact asks ContactWrapper for the entries: the first is used as a
 * title, the rest are numbers. With exactly one number it fills the field directly; with more it
 * opens a chooser dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Responses to obtain rate of a phone number.
 */
public class RateActivity extends Activity {

	private TextView outputView;
	private EditText inputField;
	private Handler handler;
	/**
	 * Filled from the contact pick; onCreateDialog removes its first entry as the title, so
	 * afterwards it holds numbers only and list positions match the dialog items.
	 */
	private List<String> phoneNumbers = new LinkedList<String>();

	/**
	 * Update the info text view with txt.
	 * @param txt Balance string to show
	 */
	public void setInfoText(String txt) {
		// Posting through the Handler created in onCreate runs the update on the UI thread
		// whichever thread calls this.
		handler.post(new InfoTextUpdater(this, txt));
	}

	/**
	 * Update the registration status image.
	 * @param isRegistered Whether the sip client is registered with provider now.
	 */
	public void setRegistrationStatus(boolean isRegistered) {
		int resId = 0;
		if (isRegistered)
			resId = R.drawable.active;
		else
			resId = R.drawable.inactive;
		handler.post(new StatusImageUpdater(this, resId));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With fewer than 2 entries, the contact has no number. With exactly 2, the single number
		// is stripped of non-digits, so "+1 (555) 010-2000" becomes "15550102000".
		if (resultCode == RESULT_OK) {
			phoneNumbers = ContactWrapper.getInstance().getContactNames(this, data.getData());
			
			int pickListSize = phoneNumbers.size();
			if (pickListSize < 2) {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			} else if (pickListSize == 2) {
				String phoneNumber = phoneNumbers.get(1);
				phoneNumber = phoneNumber.replaceAll("\\D", "");
				inputField.setText(phoneNumber);
			} else {
				// Managed dialogs are cached by id, so the old one is removed to make
				// onCreateDialog rebuild it from the new list.
				removeDialog(requestCode);
				showDialog(requestCode);
			}
		}
	}

	/**
	 * Callback for click events on the add-contact button.
	 * @param v View that represents the clicked button
	 */
	public void onClick(View v) {
		if ( v.getId() == R.id.add_contact) {
			ContactWrapper.getInstance().requestContactPermission( this, v.getId() );
		} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSharedPreferences("MobileDialer", MODE_PRIVATE);

		setContentView(R.layout.rate);

		inputField = (EditText)findViewById(R.id.input);
		outputView = (TextView)findViewById(R.id.output);
		handler = new Handler();

		// Shows the last known balance and registration state straight away instead of waiting for
		// the first broadcast.
		handler.post(new InfoTextUpdater(this, ITelMobileDialerGUI.balance));
		int resId = 0;
		if (SIPProvider.registered)
			resId = R.drawable.active;
		else
			resId = R.drawable.inactive;
		handler.post(new StatusImageUpdater(this, resId));

		// Subscribe to rate updates and balance updates.
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(rateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		inputField.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			public void onTextChanged(CharSequence num, int start, int before, int count) {
				// An empty field clears the result; any other change, on every keystroke, sends a
				// fresh rate request for the whole text.
				if (num.length() == 0) {
					outputView.setText("");
				} else {
					String txt = num.toString();
					
					Intent rate_duration_fetch = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					rate_duration_fetch.putExtra("get_rate_duration", txt);
					LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(rate_duration_fetch);
					
				}
			}

			public void afterTextChanged(Editable s) {
				
			}
		});
		inputField.requestFocus();
	}
	
	BroadcastReceiver rateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent.getAction() == "com.elvalio.dialer.dialpad_intent_filter") {
				String rate_duration = intent.getStringExtra("rate_duration");
				if (rate_duration != null) {
					// The reply "undefined", in any case, is shown as a readable message.
					if (rate_duration.equalsIgnoreCase("undefined")) {
						rate_duration = "Rate Not Available";
					}
					// A reply that arrives after the field was cleared is ignored, so the output
					// stays blank.
					if (inputField.getText().length() > 0)
					outputView.setText(rate_duration);
				}
			}

			Bundle b = intent.getExtras();
			if ( b != null ) {
				// The else-if means a balance update is handled first when both keys appear in one
				// intent.
				if ( b.containsKey( "com.elvalio.itelmobiledialer.message.update_balance" ) ) {
					setInfoText(b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if ( b.containsKey( "com.elvalio.itelmobiledialer.message.update_registration_image" ) ) {
					setRegistrationStatus(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}			
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// remove(0) takes the title out of phoneNumbers itself, so the click handler's pos indexes
		// the same list shown as items.
		String title = phoneNumbers.remove(0);
		String [] items = phoneNumbers.toArray(new String[0]);
		return new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(R.drawable.icon)
		.setItems(items, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg,int pos) {
				String number = phoneNumbers.get(pos);
				number = number.replaceAll("\\D", "");
				inputField.setText(number);
			}

		}).create();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is consumed; other keys return false without calling
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Requests the soft keyboard for the input field whenever the screen resumes.
		inputManager.showSoftInputFromInputMethod(inputField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
	}

}
