/*
 * Shows a summary of one chosen mobile top-up and records the outcome once the TOP_UP broadcast
 * arrives. It reads everything it displays from the shared TopUpEngine (amountData, operatorData,
 * countryData), using the country, operator and service indexes passed in the starting intent, so
 * that engine data must already be filled when onCreate runs. A local receiver keeps the balance
 * text and registration image current for the whole life of the screen. A second receiver, live
 * only between onResume and onPause, shows the status message, saves a TopUpLogRow through
 * DialerDatabase and finishes with RESULT_OK. All view updates from receivers go through a Handler
 * created in onCreate.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;
import app.database.TopUpLogRow;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.Date;

public class ConfirmTopUpActivity extends Activity 
{
	private TextView mobileView = null;
	private TextView amountView = null;
	private TextView countryView = null;
	private TextView operatorView = null;
	private TextView serviceView = null;
	private TextView costView = null;
	private Button backButton = null;
	private Button confirmButton = null;
	
	/**
	 * Number from the "mobile" extra; it is both shown on screen and stored in the log row.
	 */
	String mobileNumber = null;
	/**
	 * countryIndex points into countryData.countries; operatorIndex points into both operators and
	 * operatorServices; serviceIndex points into the operator's inner service list.
	 */
	private int countryIndex = 0;
	int operatorIndex = 0;
	private int serviceIndex = 0;
	
	/**
	 * Created in onCreate, so updateInfo and updateRegistrationStatus may only be called after
	 * that.
	 */
	Handler handler = null;
	

	/**
	 * Only sees broadcasts that arrive while the screen is resumed, because it is unregistered in
	 * onPause.
	 */
	private BroadcastReceiver topUpReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// The shared progress dialog is dismissed for any received intent, before the action
			// is even checked.
			TopUpEngine.progressDialog.dismiss();
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP"))
			{
				Toast.makeText(ConfirmTopUpActivity.this, topUpEngine.topUpStatus.statusMessage, Toast.LENGTH_LONG).show();
				
				TopUpLogRow logRow = new TopUpLogRow ();
				
				// Both the id and the status come as strings; a non-numeric value throws
				// NumberFormatException here, before anything is saved.
				logRow.topUpId = Integer.parseInt(topUpEngine.topUpStatus.topUpId);
				logRow.number = mobileNumber;
				logRow.amount = topUpEngine.amountData.topUpAmount;
				logRow.status = Integer.parseInt(topUpEngine.topUpStatus.statusId);
				// The log row's date is the current time in milliseconds.
				logRow.date = new Date().getTime();
				DialerDatabase.getInstance(ConfirmTopUpActivity.this).insertTopupLog(logRow);
				
				// The caller treats RESULT_OK for its request as a finished top-up and closes
				// itself as well.
				ConfirmTopUpActivity.this.setResult(Activity.RESULT_OK);
				finish();
			}
		}
	};
	
	

	TopUpEngine topUpEngine = null;
	/**
	 * The balance key is checked first, so an intent carrying both keys updates only the balance.
	 */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
					updateInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
					updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			}
		}
	};



	/**
	 * Posting through the handler lets this be called from a receiver and still change the view on
	 * the main thread.
	 */
	public void updateInfo(String info) 
	{
		handler.post(new InfoTextUpdater(info));
	}
	private class InfoTextUpdater implements Runnable 
	{
		final CharSequence text;
		InfoTextUpdater(CharSequence info)
		{
			this.text = info;
		}
		public void run()
		{
			((TextView)findViewById(R.id.info)).setText(text);
		}
	}
	

	public void updateRegistrationStatus(boolean status) 
	{
		int image = (status) ? R.drawable.active : R.drawable.inactive;
		handler.post(new StatusImageUpdater(image));
	}
	private class StatusImageUpdater implements Runnable 
	{
		final int resId;
		StatusImageUpdater(int resId)
		{
			this.resId = resId;
		}
		public void run()
		{
			((ImageView)findViewById(R.id.registration_status)).setBackgroundResource(resId);
		}
	}
	

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
	 	super.onCreate(savedInstanceState);
	 	// Must be set before updateInfo on the later line, which posts through it.
	 	handler = new Handler();
	 	setContentView(R.layout.mtu_confirm);
	 	
	 	Intent dataIntent = getIntent ();
	 	mobileNumber = dataIntent.getStringExtra("mobile");
	 	// A missing index extra falls back to 0, which is the first entry of that list.
	 	countryIndex = dataIntent.getIntExtra("country_index", 0);
	 	// This key must be spelled exactly as the sender spells it, "opeartor_index", or the
	 	// default 0 is used.
	 	operatorIndex = dataIntent.getIntExtra("opeartor_index", 0);
	 	serviceIndex = dataIntent.getIntExtra("service_index", 0);

	 	// Stays registered until onDestroy, unlike topUpReceiver.
	 	LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter ("com.elvalio.dialer.dialpad_intent_filter"));
	 	// The initial text comes from the static balance; later changes arrive through
	 	// balanceReceiver.
	 	updateInfo(ITelMobileDialerGUI.balance);
	 	
	 	int statusImage = (SIPProvider.registered) ? R.drawable.active : R.drawable.inactive;
	 	handler.post(new StatusImageUpdater(statusImage));
	 	
	 	topUpEngine = TopUpEngine.getInstance(this);
	 	
	 	mobileView = (TextView)findViewById(R.id.mobile_number);
	 	amountView = (TextView)findViewById(R.id.topup_amount);
	 	countryView = (TextView)findViewById(R.id.country);
	 	operatorView = (TextView)findViewById(R.id.operator);
	 	serviceView = (TextView)findViewById(R.id.service_type);
	 	costView = (TextView)findViewById(R.id.cost);

	 	backButton = (Button)findViewById(R.id.back_button);
	 	backButton.setOnClickListener(new ConfirmBackClickListener (this));
	 	
	 	confirmButton = (Button)findViewById(R.id.confirm_button);
	 	confirmButton.setOnClickListener(new ConfirmTopUpSender (this));

	 	mobileView.setText(mobileNumber);
	 	// The amount is shown in the operator's currency, while the cost below uses the system
	 	// currency.
	 	amountView.setText(topUpEngine.amountData.topUpAmount+" "+topUpEngine.operatorData.currency);
	 	countryView.setText(topUpEngine.countryData.countries.get(countryIndex).getName());
	 	operatorView.setText(topUpEngine.operatorData.operators.get(operatorIndex).getName());
	 	// Services are grouped per operator: the outer index is the operator and the inner index
	 	// is the service.
	 	serviceView.setText(topUpEngine.operatorData.operatorServices.get(operatorIndex).get(serviceIndex).getName());
	 	// Appends to the label text already present in the layout rather than replacing it.
	 	costView.setText(costView.getText()+" "+topUpEngine.amountData.orgCost+" "+topUpEngine.amountData.systemCurrency);
	}
	

	@Override
	protected void onDestroy () 
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}
	

	@Override
	protected void onPause()
	{
		unregisterReceiver(topUpReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		IntentFilter filter = new IntentFilter ();
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
		// From API 33 the receiver is registered as not exported, so other apps cannot deliver to
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(topUpReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(topUpReceiver, filter);
		
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint ()
	{
		super.onUserLeaveHint ();
		return;
	}
}
