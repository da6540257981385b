/*
 * Runs account sign-up by phone number, prefilling the number from the SIM where it can. The user
 * then confirms delivery by SMS or voice, and the activity waits for a PIN. Requests go to the
 * dialer as "requesttype" extras on the dialerguiintent local action. Replies come back through
 * smsReceiver, either on the signupintent action or as an incoming SMS from the expected sender.
 * Two CountDownTimers share countDownTimer: one repeats the signup request while no ack has
 * arrived, and the other repeats PIN verification until a success reply sets accountRegistered. A
 * direct username/password sign-in and an exit confirmation are also offered.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivationFlag;
import com.elvalio.itelmobiledialer.util.CountryList;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;

public class SignupActivity extends Activity
{
  private EditText numberField, usernameField, passwordField;
  private Button signupButton, signup2Button, resendButton, noSmsButton;
  private TextView titleText, infoText;
  private ProgressDialog signupProgressDialog, signInProgressDialog;
  private SharedPreferences preferences;
  /**
   * Built in onSignUp from the country code text plus the typed digits, or set from the number
   * picker; SignupRequestTask saves digits-only copies of it.
   */
  private String phoneNumber;
  /**
   * Set true only by the "success" reply; the verification timer checks it at its end to decide
   * whether the PIN failed.
   */
  private boolean accountRegistered = false;
  /**
   * Holds whichever timer started last; PinVerificationTask cancels it before replacing it, so the
   * signup timer cannot show PIN entry again once verification has begun.
   */
  private CountDownTimer countDownTimer;
  private Button countryButton;
  private TextView countryCodeText;
  private Drawable arrowDrawable;
  private String countryIso;
  /**
   * Numbers reported by TelephonyInfo; onCreate strips the country code from them and, when there
   * are several, passes them to a picker.
   */
  ArrayList<String> phoneList;
  
  /**
   * One receiver serves two sources: the system SMS_RECEIVED broadcast, registered with the
   * context, and the app's local signupintent broadcast.
   */
  private BroadcastReceiver smsReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
      {
    	  final Bundle bundle = intent.getExtras();
          if (bundle != null)
          {
              final Object[] pdusObj = (Object[]) bundle.get("pdus");
              // Only the first PDU is read, so a message split into several parts yields only its
              // first part.
              final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
              final String messageBody = message.getMessageBody();
              final String origAddress = message.getOriginatingAddress();
              
              // The sender is matched case-insensitively against the signup_sms_token resource;
              // SMS from any other sender are ignored.
              if(origAddress.equalsIgnoreCase(SignupActivity.this.getString(R.string.signup_sms_token)))
              {
                
                  Toast.makeText(SignupActivity.this, origAddress + ":" + messageBody, 2000).show();
                  // Stored under TEMP_PIN, the same key onActivate fills from typed input, so both
                  // paths hand the PIN to PinVerificationTask the same way.
                  SignupActivity.this.preferences.edit().putString("TEMP_PIN", messageBody).commit();
                  // Posting to a Handler runs the task after onReceive returns, on this thread's
                  // looper.
                  new Handler().post(new PinVerificationTask());
                  
                  dismissSignupDialog(SignupActivity.this);
              }
          }
      }
      else if(intent.getAction() == "com.elvalio.itelmobiledialer.signupintent")
      {
          final Bundle bundle = intent.getExtras();
          if (bundle != null)
          {
              final String type = bundle.getString("requesttype");
              // Three reply types are handled: "success" completes sign-up, "sms_ack" stops the
              // signup resends, and "pin_received" starts verification as a matching SMS would.
              if(type.equalsIgnoreCase("success"))
              {
                  SignupActivity.dismissSignupDialog(SignupActivity.this);
                  SignupActivity.dismissSignInProgressDialog(SignupActivity.this);
                  Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                  accountRegistered = true;
                  // Asks the dialer to restart its SIP provider before this screen closes.
                  sendRestartSipBroadcast();
                  finish();
              }
              else if(type.equalsIgnoreCase("sms_ack"))
              {
                  // This only stops further resends; the 20-second signup timer still reaches
                  // onFinish and switches to PIN entry.
                  smsAckReceived = true;
              }
              else if(type.equalsIgnoreCase("pin_received"))
              {
                  new Handler().post(new PinVerificationTask());
                  dismissSignupDialog(SignupActivity.this);
              }
          }
      }
    }
  };
  /**
   * Written by the receiver and by onResend; read on each signup timer tick.
   */
  private volatile boolean smsAckReceived = false;
  
  /**
   * Each dismiss helper nulls its field after dismissing, so a second call, or a call before any
   * dialog was shown, does nothing.
   */
  private static void dismissSignupDialog(SignupActivity signupActivity)
{
	
	if(signupActivity.signupProgressDialog != null)
	{
		signupActivity.signupProgressDialog.dismiss();
		signupActivity.signupProgressDialog = null;
	}
	
}

private static void showWaitingForSmsDialog(SignupActivity signupActivity)
{
	// Shows an indeterminate progress dialog with the waiting_for_sms text and keeps it in
	// signupProgressDialog for dismissSignupDialog.
	signupActivity.signupProgressDialog = ProgressDialog.show(signupActivity, "", signupActivity.getString(R.string.waiting_for_sms), true);
}

/**
 * Saves the number and then repeats the signup request while waiting for the SMS acknowledgement.
 */
private class SignupRequestTask implements Runnable
{
  public void run()
  {
	  // "\\D" removes every non-digit, so "+44 7700-900123" becomes "447700900123" for both
	  // username and phone.
	  SignupActivity.this.preferences.edit().putString("username", SignupActivity.this.phoneNumber.replaceAll("\\D", "")).
                                            putString("phone", SignupActivity.this.phoneNumber.replaceAll("\\D", "")).commit();
      
	  SignupActivity.showWaitingForSmsDialog(SignupActivity.this);
    // Twenty seconds at two-second ticks gives about ten signup requests while no ack has arrived;
    // when it ends, the UI switches to PIN entry.
    countDownTimer = new CountDownTimer(20000, 2000)
    {
      public void onTick(long millisUntilFinished)
      {
    	  if(smsAckReceived == false)
    		  SignupActivity.sendDialerBroadcast(SignupActivity.this, "requesttype", "signup");
      }
      public void onFinish()
      {
    	  SignupActivity.showPinEntry(SignupActivity.this);
    	  dismissSignupDialog(SignupActivity.this);
      }
    }.start();
  }
}

private static void showSignInProgressDialog(SignupActivity signupActivity)
{
	signupActivity.signInProgressDialog = ProgressDialog.show(signupActivity, "", signupActivity.getString(R.string.singup_in_progress), true);
} 

private static void dismissSignInProgressDialog(SignupActivity signupActivity)
{
	if (signupActivity.signInProgressDialog != null) 
	{
		signupActivity.signInProgressDialog.dismiss();
		signupActivity.signInProgressDialog = null;
	}
}

/**
 * Shows a progress dialog and sends one verification request immediately, then more on each timer
 * tick; no success reply within 8 seconds is treated as a wrong PIN.
 */
private class PinVerificationTask implements Runnable
{
  public void run()
  {
	  SignupActivity.showSignInProgressDialog(SignupActivity.this);
	  // the wait for the PIN's SMS, or an earlier check, ends here
	  if (countDownTimer != null)
		  countDownTimer.cancel();
    // Eight seconds at two-second ticks adds about four requests to the immediate one.
    countDownTimer = new CountDownTimer(8000, 2000)
    {
      public void onTick(long millisUntilFinished)
      {
    	  SignupActivity.sendDialerBroadcast(SignupActivity.this, "requesttype", "pinverification");
      }
      public void onFinish()
      {
    	  // On success the reply handler has already finished the activity; otherwise the user
    	  // gets an error toast and is returned to PIN entry.
    	  if(!accountRegistered)
    	  {
    		  Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
    		  SignupActivity.showPinEntry(SignupActivity.this);
    		  SignupActivity.dismissSignInProgressDialog(SignupActivity.this);
    		  accountRegistered = false;
    	  }
      }
    }.start();
    SignupActivity.sendDialerBroadcast(SignupActivity.this, "requesttype", "pinverification");
  }
}

/**
 * Sends an "exit" extra on the splash_intent local action, the action SplashScreen's receiver is
 * registered for, then closes this activity.
 */
private static void sendExitAndFinish(SignupActivity signupActivity)
{
	final Intent intent = new Intent("splash_intent");
	intent.putExtra("exit", "");
	
	LocalBroadcastManager.getInstance(signupActivity).sendBroadcast(intent);
	
	signupActivity.finish();
}

/**
 * Switches to the PIN step: the number field is reused for the PIN, so it is cleared, and the
 * country and signup controls are hidden.
 */
private static void showPinEntry(SignupActivity signupActivity)
{
	signupActivity.signupButton.setVisibility(View.INVISIBLE);
	signupActivity.countryButton.setVisibility(View.GONE);
	signupActivity.countryCodeText.setVisibility(View.GONE);
	signupActivity.signup2Button.setVisibility(View.VISIBLE);
	signupActivity.resendButton.setVisibility(View.VISIBLE);
	signupActivity.noSmsButton.setVisibility(View.VISIBLE);
	signupActivity.numberField.setText("");
	signupActivity.titleText.setText(R.string.signup_text_2);
	signupActivity.infoText.setText(R.string.signup_info_2);
}

/**
 * Every request to the dialer uses this one local action, told apart by the extra's name and
 * value.
 */
private static void sendDialerBroadcast(SignupActivity signupActivity, String intentType, String message)
{
	final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
	intent.putExtra(intentType, message);
	
	LocalBroadcastManager.getInstance(signupActivity).sendBroadcast(intent);
}

/**
 * Uses the same action with a restart_sip_provider extra; synchronized on the activity.
 */
private synchronized void sendRestartSipBroadcast()
{
	Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    intent.putExtra("restart_sip_provider", "");
    
	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
}

/**
 * Returns the screen to the number-entry step and clears phoneNumber, but leaves the number
 * field's text as it is.
 */
private void resetUi()
{
  phoneNumber = "";
  signupButton.setVisibility(View.VISIBLE);
  signup2Button.setVisibility(View.INVISIBLE);
  resendButton.setVisibility(View.INVISIBLE);
  noSmsButton.setVisibility(View.INVISIBLE);
  countryButton.setVisibility(View.VISIBLE);
  countryCodeText.setVisibility(View.VISIBLE);
  titleText.setText(R.string.signup_text_1);
  infoText.setText(R.string.signup_info_1);
}

/**
 * At the PIN step the number field holds the typed PIN, which is stored as TEMP_PIN before
 * verification starts.
 */
public void onActivate(View view)
{
      if (numberField.getText().length() == 0)
      {
          Toast.makeText(this, R.string.empty_password_alert, 2000).show();
          return;
      }
      
      preferences.edit().putString("TEMP_PIN", numberField.getText().toString()).commit();
      
      new Handler().post(new PinVerificationTask());
  }



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result)
  {
    // A result can arrive without data, e.g. when a picker is cancelled; nothing changes then.
    if(result == null)
      return;
    
    // This is the number picker started in onCreate: the chosen number becomes phoneNumber, and
    // the field is made non-focusable.
    if(result.hasExtra("Return Action") && (result.getStringExtra("Return Action")).equals("PickFromMultipleContactsForMultipleLineNumbers"))
    {
    	phoneNumber = result.getStringExtra("NumberPicked");
    	numberField.setText(phoneNumber);
    	numberField.setFocusable(false);
    }
    else
    {
        // Otherwise this is the country picker's result: the returned CountryCode is searched
        // linearly in CountryList.countryCodes, and the index found selects the flag and name.
        String temp;
        countryIso = result.getStringExtra("CountryCode");

        int i;
        for(i = 0; i < CountryList.countryCodes.length; i++)
        {
            temp = CountryList.countryCodes[i];
            if(countryIso.equals(temp))
            {
                break;
            }
        }

        final Drawable dr = getResources().getDrawable(CountryList.countryFlags[i]);
        // The flag is drawn at 60×40 with the down arrow on the right; onCreate sets the flag
        // without the arrow.
        dr.setBounds(0, 0, 60, 40);
        countryButton.setCompoundDrawables(dr, null, arrowDrawable, null);
        // The name and code text change only for request 100 with RESULT_OK, while the flag above
        // is set for any result that reaches this branch.
        if(requestCode == 100 && resultCode == RESULT_OK)
        {
            countryButton.setText("  " + CountryList.countryNames[i] + "  ");
            countryCodeText.setText(result.getStringExtra("CountryCode"));
        }
    }
    
  }
  
@Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.signup_2);

    signupButton = (Button) findViewById(R.id.signup);
    signup2Button = (Button) findViewById(R.id.signup2);
    resendButton = (Button) findViewById(R.id.resend);
    noSmsButton = (Button) findViewById(R.id.nosms);
    titleText = (TextView) findViewById(R.id.text1);
    infoText = (TextView) findViewById(R.id.text2);
    numberField = (EditText) findViewById(R.id.numberfield);
    usernameField = (EditText) findViewById(R.id.username);
    passwordField = (EditText) findViewById(R.id.password);
    preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
    
    // The receiver is registered twice, locally for app replies and with the system for SMS;
    // onDestroy undoes both registrations.
    LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    this.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    
    countryButton = (Button) findViewById(R.id.button_select_country);
    countryCodeText = (TextView) findViewById(R.id.text_country_code);
    arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
    arrowDrawable.setBounds(0, 0, 30, 30);
    
    final TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // When CountryList knows the SIM's country, it picks the initial flag, name and code;
    // getCountryIndex returns -1 otherwise, and the layout's defaults stay.
    this.countryIso = telMgr.getSimCountryIso();
    phoneList = TelephonyInfo.getInstance(this).getPhoneNumbers();
	
	  
	if(countryIso != null && countryIso.length() != 0)
	{

		final int position = CountryList.getCountryIndex(countryIso);

		if(position != -1)
		{
			final Drawable dr = getResources().getDrawable(CountryList.countryFlags[position]);
			dr.setBounds(0, 0, 60, 40);
			countryButton.setCompoundDrawables(dr, null, null, null);
			countryButton.setText("  " + CountryList.countryNames[position] + "  ");
			countryCodeText.setText(CountryList.countryCodes[position]);
		}
	}
	  
	
	
	countryButton.setOnClickListener
	(

			new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					final Intent intent = new Intent(SignupActivity.this, CountrySelectionActivity.class);
					// Request code 100 identifies the country picker's result in onActivityResult.
					startActivityForResult(intent, 100);
				}
			}

	);
	  // The SIM country and phone numbers are read again and phoneList is replaced, so the earlier
	  // read only affected the country display.
	  phoneList = new ArrayList<String>();
	  final TelephonyManager telMgr2 = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	  this.countryIso = telMgr2.getSimCountryIso();
      final int position2 = CountryList.getCountryIndex(countryIso);
      String countryCode;
      String number;

      if(position2 != -1)
      {
          countryCode = CountryList.countryCodes[position2];

          phoneList = TelephonyInfo.getInstance(this).getPhoneNumbers();
          if(phoneList != null)
          {

              for(int i = 0; i < phoneList.size(); i++)
              {
                  number = phoneList.get(i);
                  
                  // Example: with code "44", "+447700900123" loses the plus and then the "44",
                  // leaving "7700900123".
                  if(number.startsWith("+"))
                      number = number.substring(1);

                  // strip the country code prefix
                  if(number.startsWith(countryCode))
                  {
                      number = number.substring(countryCode.length());
                      // Only numbers that start with the code are written back; the others stay in
                      // the list as read, plus sign included.
                      phoneList.set(i, number);
                  }
                
              }
          }
      }

      // A single number fills the field directly; several go to ConfirmDialogue, and the choice
      // returns through onActivityResult.
      if(phoneList != null && phoneList.size() == 1)
    	  numberField.setText(phoneList.get(0));
      else if(phoneList != null && phoneList.size() > 1)
      {
    	  Intent dialIntent = null;
          Bundle bundle = new Bundle();
          
          // An empty entry is put first in the list handed to the picker.
          phoneList.add(0, "");
          bundle.putSerializable("PhoneList", phoneList);
          
          dialIntent = new Intent(this, ConfirmDialogue.class);
          dialIntent.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers");
          dialIntent.putExtra("ListOfNumbers", bundle);
          
		  // onActivityResult recognises this result by its "Return Action" extra rather than by
		  // request code 0.
		  startActivityForResult(dialIntent, 0);
      }
	  
	  final Display display = getWindowManager().getDefaultDisplay();
	  final Point size = new Point();
	  display.getSize(size);

	  // Screens shorter than 480 pixels hide the info bar.
	  if(size.y < 480)
	  {
          final View view = findViewById(R.id.infobar);
          view.setVisibility(View.GONE);
	  }
	  // The screen always ends on the number-entry step, whatever was prefilled.
	  resetUi();
  }
  
  /**
   * Shows the second of the three signup layouts and hides the first and third.
   */
  public void onCreateAcount(View v)
  {
	  	findViewById(R.id.signup_layout_1).setVisibility(View.GONE);
		  findViewById(R.id.signup_layout_2).setVisibility(View.VISIBLE);
		  findViewById(R.id.signup_layout_3).setVisibility(View.GONE);
  }
  
  /**
   * Dialogs are cached by id, so onSignUp and onVoice call removeDialog first to rebuild messages
   * with the current phoneNumber. Id 1 confirms a voice call, 3 asks to exit, 4 confirms SMS
   * signup and 5 confirms the IMEI SMS; other ids give null.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    if(id == 1)
    {
      AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setIcon(R.drawable.icon)
      .setTitle(R.string.continue_button)
      .setMessage("System will call to " + phoneNumber + " and you will hear your " + getString(R.string.app_name) + " account password through IVR. Do you want to continue?")
      .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // The voice path only sends the voicecall request; no timer or progress dialog follows.
          sendDialerBroadcast(SignupActivity.this, "requesttype", "voicecall");
        }        
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          numberField.setText("");
        }        
      })
      .create();
      return alertDialog;
    }
    else if(id == 3)
    {
      AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setIcon(R.drawable.icon)
      .setMessage(R.string.exit_confirmation)
      .setTitle(R.string.exit_title)
      .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
        	sendExitAndFinish(SignupActivity.this);
        }        
      })
      .setNegativeButton(R.string.no_button, null)
      .create();
      return alertDialog;
    }
    
    else if(id == 4)
    {
      AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setIcon(R.drawable.icon)
      .setTitle(R.string.continue_button)
      .setMessage("System will SMS your "+ getString(R.string.app_name) +" account password to " + phoneNumber + ". Do you want to continue?")
      .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // Starts the same SMS wait that sendImeiSms starts after a successful send.
          new Handler().post(new SignupRequestTask()); //sending signup request
        }        
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          numberField.setText("");
          dismissDialog(4);
        }        
      })
      .create();
      return alertDialog;
    }
    else if(id == 5)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.continue_button)
          .setMessage("do you want to send sms?")
        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Posts the send to run after this click handler returns.
            new Handler().post(new Runnable() {
                
                @Override
                public void run() {
                    sendImeiSms(SignupActivity.this);                    
                }
            });
          }        
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            numberField.setText("");
            dismissDialog(5);
          }        
        })
        .create();
        return alertDialog;
      }
    
    return null;
  }

/**
 * Texts the device id to a fixed number and then starts the signup wait; if sending throws, a
 * failure toast is shown and no signup request is made.
 */
private static void sendImeiSms(SignupActivity signupActivity)
{
    String number = "01000000000";
    String msgToSend = new StringBuilder("IMEI:").append(DeviceUtils.getUniqueId(signupActivity)).toString();
    
    try
    {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(number, null, msgToSend, null, null);
        Toast.makeText(signupActivity.getApplicationContext(), "SMS sent.",
            Toast.LENGTH_LONG).show();
        new Handler().post(signupActivity.new SignupRequestTask());

    }
    catch (Exception e)
    {
        Toast.makeText(signupActivity.getApplicationContext(), "SMS faild, please try again.",
            Toast.LENGTH_LONG).show();
        e.printStackTrace();
    }
}



  @Override
  protected void onDestroy()
  {
	  // Undoes both registrations made in onCreate.
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
	  this.unregisterReceiver(smsReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	  final int key = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

	  // Back opens the exit confirmation (id 3); super.onKeyDown is not called for any key.
	  if(keyCode == KeyEvent.KEYCODE_BACK)
          showDialog(3);
    
    return false;
  }

  /**
   * Asks for a SIP restart and closes without going through sign-up.
   */
  public void onLetsStart(View view)
  {
      sendRestartSipBroadcast();
      finish();
  }
  
  public void onResend(View view)
  {
      // Clearing the ack flag lets the next signup timer resend its requests again.
      smsAckReceived = false;
      numberField.setText("");
      resetUi();
  }
  
  public void onSignIn(View v)
  {
    String user = usernameField.getText().toString();
    String pass = passwordField.getText().toString();
    
    // Both fields must be non-empty; the pair replaces the stored credentials, then SIP is
    // restarted and the screen closes.
    if(user != null && pass != null && user.length() != 0 && pass.length() != 0)
    {
      preferences.edit().putString("username", user).putString("password", pass).commit();

      sendRestartSipBroadcast();
      finish();
    }
    else
    {
      Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
    }
  }

  public void onSignUp(View view)
  {
    this.resetUi();
    // Built after resetUi cleared it and before the emptiness check; e.g. code "44" and number
    // "7700900123" give "447700900123".
    phoneNumber = countryCodeText.getText().toString() + numberField.getText().toString();
    
    if(numberField.getText().length() == 0)
    {
      Toast.makeText(this, R.string.empty_number_alert, 2000).show();
    }
    else
    {
    	// Nothing is sent until ActivationFlag.isActivated() is true; SIPProvider.allowIMEISend
    	// then chooses the IMEI SMS dialog 5 over the plain SMS dialog 4.
    	if(ActivationFlag.isActivated())
    	{
    		if (SIPProvider.allowIMEISend) {
    			removeDialog(5);
    			showDialog(5);                
    		} else {
    			removeDialog(4);
    			showDialog(4);
    		}
    	}
    	else
        	{
        		Toast.makeText(this, R.string.dialer_not_ready, 2000).show();
        	}
    }
  }
  
  public void onVoice(View view)
  {
    // Removing the cached dialog makes its message show the current phoneNumber.
    removeDialog(1);
    showDialog(1);
  }

}
