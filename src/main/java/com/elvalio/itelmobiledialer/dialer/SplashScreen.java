/*
 * Startup screen that writes default operator code and credentials into the "MobileDialer"
 * preferences without overwriting stored values. It then starts DialerService and waits on the
 * splash_intent local broadcast. A splash_stop extra finishes the screen. A get_operator extra
 * posts OperatorDialogTask, which shows dialog 100 asking for an operator code; its OK and cancel
 * handling come from RestartSipListener and SplashCancelListener.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.inaani_pro.R;

public class SplashScreen extends Activity
{
    private OperatorDialogTask operatorDialogTask;
	Handler handler = new Handler();
    SharedPreferences preferences;
    /**
     * Only the extra's key is checked, never its value, and splash_stop wins if both keys are
     * present.
     */
    BroadcastReceiver splashReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundle = null;
			if((bundle = intent.getExtras()) != null)
			{
				if(bundle.containsKey("splash_stop"))
				{
					SplashScreen.finishScreen(SplashScreen.this);
				}
				else if(bundle.containsKey("get_operator"))
				{
					showOperatorDialog();
				}
			}
		}
	};
	
	public void showOperatorDialog()
	{
		// Posted through the handler, so the dialog is shown after onReceive returns rather than
		// inside it.
		handler.post(operatorDialogTask);
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		
		preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// the built-in operator code and account are defaults: a stored value stays
		preferences.edit()
		.putString("op_code", preferences.getString("op_code", "81725"))
		.putString("username", preferences.getString("username", "8801000000000"))
		.putString("password", preferences.getString("password", "PASSWORD_PLACEHOLDER"))
		.commit();

		// Started after the defaults are committed, so the seeded values are already written when
		// the service starts.
		Intent intentService = new Intent(this, DialerService.class);
        startService(intentService);
        
		this.setContentView(R.layout.splash);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
		operatorDialogTask = new OperatorDialogTask();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
	    {
	    case 100:
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setIcon(R.drawable.icon)
	      .setTitle(R.string.operator_code);
	      
	      // Numeric-only input; this same EditText is given to RestartSipListener and placed in
	      // the dialog with 10-pixel padding on each side.
	      final EditText edittext = new EditText(this);
	      edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
	      edittext.setHint(R.string.operator_code_hint);
	      
	      builder.setPositiveButton(android.R.string.ok, new RestartSipListener(SplashScreen.this, edittext));
	      builder.setOnCancelListener(new SplashCancelListener(this));
	      
	      AlertDialog alertDialog = builder.create();
	      alertDialog.setView(edittext, 10, 10, 10, 10);
	      
	      return alertDialog;
	      
	    default:
	      break;
	    }
		// Any id other than 100 yields no dialog.
		return null;
	}
	
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
		super.onDestroy();
	}
	
@Override
protected void onUserLeaveHint()
{
  super.onUserLeaveHint();
}

private final class OperatorDialogTask implements Runnable
{
	@Override
	public void run()
	{
			SplashScreen.this.showDialog(100);
	}
}

/**
 * Used by the receiver's splash_stop branch to close the screen.
 */
static void finishScreen(SplashScreen splash)
{
	splash.finish();
}
}
