/*
 * Walks the user through a mobile top-up request. onCreate connects the shared TopUpEngine on a
 * background task, clears its old data and asks for the country list. Server replies come back as
 * broadcasts that topUpReceiver turns into spinner contents. A successful TOP_UP_AMOUNT reply
 * opens ConfirmTopUpActivity with the chosen indexes. The static TopUpEngine.progressDialog is
 * shared with the confirm screen and dismissed on each broadcast, on back press and on a failed
 * connect. Results come back through onActivityResult: 12321 carries a picked contact, and 12322
 * with RESULT_OK means the confirm screen completed, so this screen closes too.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MobileTopUpActivity extends Activity
{
	TextView amountView = null;
	TextView mobileNumberView = null;
	Spinner countrySpinner = null;
	Spinner operatorSpinner = null;
	Spinner serviceSpinner = null;
	
	TopUpEngine topUpEngine = null;
	Button nextButton = null;
	Button continueButton = null;
	private Button backButton = null;
	private ImageButton phonebookButton = null;
	
	Handler handler = null;
	int formStep = 0;
	
	LinearLayout lowerLayout = null;
	
    /**
     * Orders options by name with String.compareTo, which is case-sensitive: "Zambia" sorts before
     * "albania" because 'Z' (90) is below 'a' (97).
     */
    Comparator<TopUpOption> itemComparator = new Comparator<TopUpOption>()
    {
       public int compare(TopUpOption s1, TopUpOption s2) 
       {
          return s1.getName().compareTo(s2.getName());
       }
    };

	// first entry is the contact name, the rest are its numbers
	private List<String> numbers;
    

	/**
	 * Handles the four actions added in onResume; every received intent first dismisses the shared
	 * progress dialog.
	 */
	private BroadcastReceiver topUpReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " +intent.getAction());
			TopUpEngine.progressDialog.dismiss();
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST"))
			{
				populateCountries(MobileTopUpActivity.this);
			}
			else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST"))
			{
				populateOperators(MobileTopUpActivity.this);
			}
			else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT"))
			{
				// A balanceStatus of "0" means success; any other value only shows the server
				// message.
				if(!topUpEngine.amountData.balanceStatus.equals("0"))
				{
					Toast.makeText(MobileTopUpActivity.this, topUpEngine.amountData.statusMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent confirmIntent = new Intent (MobileTopUpActivity.this, ConfirmTopUpActivity.class);
					
					confirmIntent.putExtra("mobile", mobileNumberView.getText().toString());
					// The spinner position can be used directly because populateCountries sorts
					// the engine's own country list in place.
					confirmIntent.putExtra("country_index", countrySpinner.getSelectedItemPosition());
					
					// The operator spinner shows a sorted copy, so its position is mapped back by
					// name to the engine's unsorted order. Example: engine order [Beta, Alpha]
					// with "Alpha" selected gives 1. If no name matches, the index ends equal to
					// the list size.
					int operatorIndex = 0;
					for (Iterator<TopUpOption> itr = topUpEngine.operatorData.operators.iterator(); itr.hasNext(); )
					{
						if (itr.next().getName().equals(operatorSpinner.getSelectedItem().toString()))
							break;
						operatorIndex++;
					}
					
					confirmIntent.putExtra("opeartor_index", operatorIndex);
					
					confirmIntent.putExtra("service_index", serviceSpinner.getSelectedItemPosition());
					
					// The request code 12322 is matched in onActivityResult.
					startActivityForResult(confirmIntent, 12322);
				}
			}
			else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED"))
			{
				Log.v("MobileTopUpActivity", "Login failed");
				// The application context is used because the activity finishes on the next line.
				Toast.makeText(context.getApplicationContext(), "Login Failed!!!", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	


	/**
	 * Local balance and registration updates; the balance key wins when both keys are present.
	 */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
					updateBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
					updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			}
		}
	};


	
	
	/**
	 * Resolves the operator name to its index in the engine's unsorted operators list, then lists
	 * that operator's services in engine order. The service spinner position therefore equals the
	 * inner index that ConfirmTopUpActivity reads back.
	 */
	static void populateServices (MobileTopUpActivity mobileTopUpActivity, String operatorName)
	{
		int operatorIndex = 0;
		for (Iterator<TopUpOption> itr = mobileTopUpActivity.topUpEngine.operatorData.operators.iterator(); itr.hasNext(); )
		{
			if (itr.next().getName().equals(operatorName))
				break;
			operatorIndex++;
		}
		
		int sCount = mobileTopUpActivity.topUpEngine.operatorData.operatorServices.get(operatorIndex).size();
		String [] serviceNames = new String [sCount];
		for (int ccount=0; ccount< sCount; ccount++)
			serviceNames[ccount] = mobileTopUpActivity.topUpEngine.operatorData.operatorServices.get(operatorIndex).get(ccount).getName();
		
		ArrayAdapter<String> aa = new ArrayAdapter<String> (mobileTopUpActivity, android.R.layout.simple_spinner_item, serviceNames);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mobileTopUpActivity.serviceSpinner.setAdapter(aa);
	}
	

	static void populateCountries (MobileTopUpActivity activity)
	{
		int ccount = activity.topUpEngine.countryData.countries.size();
		String [] names = new String [ccount];
		
		// Sorting the engine's list itself, not a copy, keeps spinner positions equal to list
		// indexes for the confirm screen.
		Collections.sort(activity.topUpEngine.countryData.countries,activity.itemComparator);
		for (int i=0; i<ccount; i++)
			names[i] = activity.topUpEngine.countryData.countries.get(i).getName();
		
		ArrayAdapter<String> aa = new ArrayAdapter<String> (activity, android.R.layout.simple_spinner_item, names);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activity.countrySpinner.setAdapter(aa);
	}

	static void populateOperators (MobileTopUpActivity activity)
	{
		int ccount = activity.topUpEngine.operatorData.operators.size();
		String [] names = new String [ccount];
		
		// Sorts a copy so the engine's operators stay aligned by index with operatorServices.
		List<TopUpOption> operators = new ArrayList<TopUpOption> ();
		operators.addAll(activity.topUpEngine.operatorData.operators);
		
		Collections.sort(operators,activity.itemComparator);
		for (int i=0; i<ccount; i++)
			names[i] = operators.get(i).getName();
		
		ArrayAdapter<String> aa = new ArrayAdapter<String> (activity, android.R.layout.simple_spinner_item, names);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activity.operatorSpinner.setAdapter(aa);
	}

	public void updateBalance(String balance)
	{
		handler.post(new TopUpInfoUpdater(balance));
	}
	
	private class TopUpInfoUpdater implements Runnable 
	{
		final CharSequence text;
		
		TopUpInfoUpdater(CharSequence balance)
		{
			this.text = balance;
		}
		
		public void run()
		{
			((TextView)findViewById(R.id.info)).setText(text);
		}
	}
	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		// Cleared on every result so onCreateDialog never builds from an earlier contact.
		numbers = null;

		
		// 12321 returns a contact URI in the intent data, which ContactWrapper expands into a name
		// followed by its numbers.
		if(requestCode == 12321)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = intent.getData();
				numbers = ContactWrapper.getInstance().getContactNames(MobileTopUpActivity.this, uri);
				// Example: size 1 (name only) shows the toast, size 2 fills the single number, and
				// size 3 or more asks the user to choose.
				if (numbers.size() < 2)
					Toast.makeText(getBaseContext(), R.string.mtu_no_number_found, Toast.LENGTH_SHORT).show();
				else if(numbers.size() == 2)
					mobileNumberView.setText(numbers.get(1));
				else
				{
					// A managed dialog is built once per id, so it is removed first and rebuilt
					// from this contact's numbers.
					removeDialog(2);
					showDialog(2);
				}
			}
		}
		// The confirm screen returns RESULT_OK after logging the top-up, so the whole flow closes.
		if(requestCode == 12322)
		{
			if (resultCode == Activity.RESULT_OK)
				finish();
		}
	}
	

   @Override
   public void onBackPressed() 
   {
       // Dismisses the shared dialog so it does not outlive this screen.
       TopUpEngine.progressDialog.dismiss();
       super.onBackPressed();
   }

	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
	 	super.onCreate(savedInstanceState);
	 	setContentView(R.layout.mtu_main);
	 	// Must exist before updateBalance and the status post below, both of which go through it.
	 	handler = new Handler();
		amountView = (EditText)findViewById(R.id.topup_amount);
		mobileNumberView = (EditText)findViewById(R.id.mobile_number);
		countrySpinner = (Spinner)findViewById(R.id.topup_country);
		
		operatorSpinner = (Spinner)findViewById(R.id.topup_operator);
		operatorSpinner.setOnItemSelectedListener(new OperatorSelectionListener(this));
		
		serviceSpinner = (Spinner)findViewById(R.id.topup_service_type);
		continueButton = (Button)findViewById(R.id.button_continue);
		nextButton = (Button)findViewById(R.id.button_next);
		
		// Starts with only the next button showing and the lower part of the form hidden.
		continueButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new OperatorListClickListener (this));
		continueButton.setOnClickListener(new AmountRequestClickListener (this));
		
		backButton = (Button)findViewById(R.id.button_back);
		backButton.setOnClickListener(new BackButtonClickListener (this));
		
		phonebookButton = (ImageButton)findViewById(R.id.button_phonebook);
		phonebookButton.setOnClickListener(new PhonebookClickListener (this));
		
		lowerLayout = (LinearLayout)findViewById(R.id.lower_layout);
		lowerLayout.setVisibility(View.GONE);

	 	LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter ("com.elvalio.dialer.dialpad_intent_filter"));		
	 	updateBalance(ITelMobileDialerGUI.balance);
	 	
	 	int statusImage = (SIPProvider.registered) ? R.drawable.active : R.drawable.inactive;
	 	handler.post(new TopUpStatusUpdater(statusImage));
	 	
	 	topUpEngine = TopUpEngine.getInstance(this);
	 	
		// Connecting and sending use a socket, so they run off the main thread.
		new AsyncTask() 
		{
	        @Override
			protected Object doInBackground (Object... arg0)
	        {
	        	topUpEngine.connect();
	        	// Clears data from an earlier session so that stale country, operator or amount
	        	// replies are not reused.
	        	topUpEngine.countryData = null;
	        	topUpEngine.operatorData = null;
	        	topUpEngine.amountData = null;
	        	topUpEngine.topUpStatus = null;
	        	if(topUpEngine.isConnected())
	        	{
	        		Socket topUpSocket = topUpEngine.getSocket();
	        		// The reply arrives later as a TOP_UP_COUNTRY_LIST broadcast that fills the
	        		// country spinner.
	        		topUpEngine.sendTopupCountryListRequest (topUpSocket);
	        	}
	        	else
	        	{
	        		TopUpEngine.progressDialog.dismiss();
	        		// doInBackground is not on the main thread, so the toast is posted through the
	        		// handler.
	        		handler.post(new DialerNotConnectedToast (MobileTopUpActivity.this));
	        		finish();
	        	}
	        	return null;
	        }
	        
	        @Override
	        protected void onPreExecute () 
	        {
	        	// Runs on the main thread before doInBackground. Any earlier dialog is dismissed
	        	// and a cancelable one is shown; cancelling it finishes the activity.
	        	TopUpEngine.progressDialog.dismiss();
             TopUpEngine.progressDialog = ProgressDialog.show(MobileTopUpActivity.this, "", getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel (DialogInterface dialog) {
						finish();
						
						Toast.makeText(getApplicationContext(), "Request cancelled..", Toast.LENGTH_SHORT).show();
					}
				});
             TopUpEngine.progressDialog.setCancelable(true);
	        }
		}.execute("");
	}
	

	@Override
	protected Dialog onCreateDialog (int id)
	{
		AlertDialog dialog;
		// Reached through showDialog(2), so numbers holds a name plus at least two numbers. A screen
		// rebuilt with the dialog open (the phone turned) has no list: the dialog is not restored.
		// Example: a size of 4 gives 3 items, and item "which" maps back to numbers.get(which+1).
		if(numbers == null)
			return null;
		final String[] subNumber = new String[numbers.size()-1];
		for(int i=0; i<subNumber.length; i++)
		{
			subNumber[i] = numbers.get(i+1);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(numbers.get(0)).setItems(subNumber, new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which)
			{
				
				mobileNumberView.setText(numbers.get(which+1));
			}
		});
		dialog = builder.create();
		return dialog;
	}
	

	@Override
	protected void onDestroy () 
	{
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}
	

	@Override
	protected void onPause()
	{
		// Pairs with onResume, so replies that arrive while paused are not handled here.
		unregisterReceiver(topUpReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		IntentFilter filter = new IntentFilter ();
		filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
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
	

	public void updateRegistrationStatus (boolean status)
	{
		int image = (status) ? R.drawable.active : R.drawable.inactive;
		handler.post(new TopUpStatusUpdater(image));
	}
	
	private class TopUpStatusUpdater implements Runnable 
	{
		final int resId;
		
		TopUpStatusUpdater(int resId)
		{
			this.resId = resId;
		}
		
		public void run()
		{
			((ImageView)MobileTopUpActivity.this.findViewById(R.id.registration_status)).setBackgroundResource(resId);
		}
	}
	

	/**
	 * Checks only for empty text, number first, and shows one toast per failed call; a single
	 * space still passes.
	 */
	public boolean validateFields ()
	{
		if(mobileNumberView.getText().toString().equals(""))
		{
			Toast.makeText(MobileTopUpActivity.this, R.string.please_entery_mobile_number, Toast.LENGTH_LONG).show();
			return false;
		}
		else if(amountView.getText().toString().equals(""))
		{
			Toast.makeText(MobileTopUpActivity.this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
