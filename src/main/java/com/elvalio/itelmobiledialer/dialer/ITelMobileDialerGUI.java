/*
 * The dial pad screen, embedded in a RootActivity parent, which receives status text,
 * registration, network, routing and exit requests through getParent(). Digits come from on-screen
 * buttons (onClick) or hardware keys (onKeyDown), play a tone and go into the number view; dial()
 * then redials, sends the number or asks how to route it. Broadcast messages and public setters
 * store a value in a field and post a reusable Runnable to the main-thread handler, which copies
 * that field into a view. The LayoutTask posted from onCreate builds every view, so it must run
 * before any of those view tasks.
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.List;

public class ITelMobileDialerGUI extends FragmentActivity  implements View.OnLongClickListener
{
    public static boolean firstLaunch = true;
	
	/**
	 * Set only by terminate; websiteRotator checks it before each run so the three-second rotation
	 * stops once the app is closing.
	 */
	private boolean exiting; 
	private View callButton;
	private DynamicTextView operatorView;
	private DynamicTextView statusView;
    private DynamicTextView websiteView;
    private TextView rateView, durationView;
    /**
     * Each updater is a single reusable Runnable, so two posts before the first one runs both show
     * whatever value the shared field holds when they run, which is the latest one.
     */
    private OperatorUpdater operatorTask;
    private WebsiteUpdater websiteTask;
    private StatusUpdater statusTask;
    private CallButtonUpdater callButtonTask;
    private ResetTask resetTask;
    private LayoutTask layoutTask;
    
	private boolean returningFromSettings = false;
    
    public Handler handler;
    
    TonePlayer dtmfPlayer;
    
    public NumberView numberView;
    
    public SharedPreferences preferences;
    
    private List<String> contactNumbers;
    
    private String statusText;
    private String operatorName;
    private String infoText;
    String pendingText;
	private StringBuilder dialBuffer;

    /**
     * Static, so it is shared by every instance of this screen; ResetTask empties it and
     * updateBalance and dial() read it.
     */
    public static String balance;
    
    /**
     * Dispatches local broadcasts sent to the dialpad filter registered in onCreate; each message
     * carries a single extra whose key selects the action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
	{
        public void onReceive(Context context, Intent intent)
		{
            Bundle bundle = intent.getExtras();
            
            if (bundle == null)
                return;
            
            // Keys are tested in this order and only the first match acts, so a bundle with
            // several known keys triggers one update only.
            if (bundle.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                resetDisplay();
            }else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                ITelMobileDialerGUI.this.updateBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            }else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                setNumber(bundle.getString("com.elvalio.itelmobiledialer.message.update_number"));
            }else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                updateInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_info"));
            }else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                setOperatorName(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
            }else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                updateOperatorWebsite();
            }else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                setNumber("");
            }
            else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
            {
            	setStatus(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
            }
            else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
			{
            	boolean registered = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
            	ITelMobileDialerGUI.this.setRegistrationIcon(registered);
			}
            else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button"))
            {
            	setCallEnabled((bundle.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button")));
            }
            else if(bundle.containsKey("rate_duration"))
			{
            	showRate(bundle.getString("rate_duration"));
			}
            else if(bundle.containsKey("startcall"))
			{
            	String number = bundle.getString("startcall");
            	dial(number);
			}
        }
    };
    
    /**
     * Relies on the activity being embedded in a RootActivity; getParent() returns null for a
     * stand-alone activity and the cast then fails.
     */
    private void updateBalance(String new_balance)
    {
    	balance = new_balance;
    	
    	((RootActivity) getParent()).setStatusText(balance);
    }
    
    // The info text itself is not shown; the status line falls back to the balance
    private void updateInfo(String new_info)
    {
    	((RootActivity) getParent()).setStatusText(balance);
    }
    
    private void setRegistrationIcon(boolean registered)
    {
    	((RootActivity)getParent()).setRegistrationIcon(registered);
    }
    
    /**
     * Shows the per-minute rate and how long the current credit lasts at that rate; the duration
     * is the credit balance divided by the rate.
     */
    public void showRate(final String rate)
    {
    	// The undefined marker clears both lines instead of showing a rate.
    	if(rate.equalsIgnoreCase(getString(R.string.undefined)))
    	{
    		rateView.setText("");
			durationView.setText("");
			return;
		}
		float duration;
		try {
			// Example: balance "10" and rate "3" give 3.3333; a balance or rate that is not a
			// number makes the duration 0.
			duration = Float.parseFloat(SIPProvider.creditBalance);
			duration /= Float.parseFloat(rate);
		}catch (NumberFormatException e) {
			duration = 0;
		}
		// Rounds to two decimals: 3.3333 times 100 is 333.33, Math.round gives 333, and dividing
		// by 100 gives 3.33.
		final String durationText = Float.toString(Math.round(duration * 100.0F) / 100.0F);

		// The rate is only shown while a number is typed; an empty number leaves the views as the
		// text watcher cleared them.
		if(numberView.getText().length() != 0)
    	{
			handler.post(
    	    		new Runnable()
    	    	    {
    	    	    	@Override
		    	            public void run()
    	    	    	{
		    	            	rateView.setText(getString(R.string.rate) + rate);
    	    	                durationView.setText(getString(R.string.duration) + durationText);
    	    	            }
    	    	    });
    	}
    }
    
    // Shows the operator websites in turn, one every three seconds
    Runnable websiteRotator = new Runnable()
    {
        // Fetched once when the activity object is built; each run reads the current size of that
        // object's website list, so later additions are picked up.
        StunInfo stunInfo = SIPProvider.getStunInfo();
        int index = 0;
        
        public void run()
        {
            if(exiting)
                return;

            int count = stunInfo.operatorWebsite.size();
            
            if(count == 0)
                return;

            // Brings the index back to 0 if the list shrank since the last run.
            if(count <= index)
                index = 0;

            websiteView.setText(stunInfo.operatorWebsite.get(index));
            
            // Pre-increments and wraps: with three websites, index 2 becomes 3, and 3 % 3 gives 0.
            index = ++index % count;
            
            // Reschedules itself; the chain ends when exiting is set, the list is empty or the
            // screen is destroyed.
            handler.postDelayed(websiteRotator, 3000L);
        }
    };
    
    /**
     * Builds a dialog the first time showDialog is called with an id; the platform keeps the built
     * dialog and reuses it, which is why case 4 is removed before it is shown again.
     */
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 3:
    	{
    		// Asks for an operator code with a numeric-only field; the OK listener is given the
    		// EditText so it can read what was typed.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
    		
    		EditText input = new EditText(this);
    		input.setInputType(InputType.TYPE_CLASS_NUMBER);
    		input.setHint(R.string.operator_code_hint);
    		builder.setPositiveButton(android.R.string.ok, new DialerOpCodeListener(this, input));
    		builder.setOnCancelListener(new DialerCancelListener(this));
    		
    		AlertDialog dialog = builder.create();
    		dialog.setView(input, 10, 10, 10, 10);
    		return dialog;
    	}
        case 14:
    		return new AlertDialog.Builder(this)
            .setTitle(R.string.call_routing_title)
            .setIcon(R.drawable.icon)
            .setMessage(R.string.call_routing_message)
            .setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The number is sent to the parent with a different command code for each
                    // button, then the field is cleared.
                    String tempNumber = getNumber();
                    ((RootActivity) getParent()).sendCommand(tempNumber, 13);
                    setNumber("");
                }
            })
            .setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener()
		            {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		                String tempNumber = getNumber();
		                ((RootActivity) getParent()).sendCommand(tempNumber, 14);
		                setNumber("");
		            }
		        })
		        .setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		        	public void onCancel(DialogInterface dialog)
		            {
		                // Dismisses rather than removes, so the same dialog instance is shown
		                // again next time.
		                ITelMobileDialerGUI.this.dismissDialog(14);
		            }
		        })
		        .create();
		    
		case 7:
			return new AlertDialog.Builder(this)
		    .setIcon(R.drawable.icon)
		    .setMessage(R.string.exit_confirmation)
		    .setTitle(R.string.exit_title)
		    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		            // Confirming exit closes the parent through terminate, not just this screen.
		            terminate(ITelMobileDialerGUI.this);
		        }
		    })
		    .setNegativeButton(R.string.no_button,null)
		    .create();
		case 4:
			// The first entry is the contact name, the rest are its numbers. A screen rebuilt with
			// the dialog open (the phone turned) has no list: the dialog is not restored.
			if(contactNumbers == null)
				return null;
			// remove(0) takes the name off the list, so the list left behind lines up with the
			// item positions of the dialog: [Name, A, B] gives the title Name and the items A and
			// B.
			String title = contactNumbers.remove(0);
			return new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.icon).setItems(contactNumbers.toArray(new String[0]),
	   				new DialogInterface.OnClickListener()
		   			{
		   				public void onClick(DialogInterface dialog, int item)
		   				{
		   					setNumber("");
		   					// Keeps only the digits of the chosen number, so "+1 (555) 010"
		   					// becomes "1555010".
		   					setNumber(contactNumbers.get(item).replaceAll("\\D", ""));
		   				}
		   			}).create();
		case 12:
			return new AlertDialog.Builder(this)
		    .setIcon(R.drawable.icon)
		    .setMessage(R.string.no_network_alert)
		    .setTitle(R.string.no_network_title)
		    .setCancelable(false)
		    .setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog,int id)
		        {
		            // The flag makes onResume call reconnectNetwork once the user comes back from
		            // the Wi-Fi settings.
		            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
		            returningFromSettings = true;
		        }
		    })
		    .setNegativeButton(R.string.exit_button , new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface arg0, int arg1){terminate(ITelMobileDialerGUI.this);}
		    })
		    .create();
		case 13:
	        return new AlertDialog.Builder(ITelMobileDialerGUI.this)
	        .setTitle(R.string.empty_credential_title)
	        .setIcon(R.drawable.icon)
	        .setMessage(R.string.empty_credential_alert)
	        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	// Opens Options with request code 1; if it is cancelled while the username or
	            	// password is still empty, onActivityResult shows this dialog again.
	            	startActivityForResult(new Intent(ITelMobileDialerGUI.this, Options.class), 1);
	            }
	        })
	        .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	// Declining or cancelling ends this screen, since it cannot work without
	            	// credentials.
	            	finish();
	            }
	        })
	    	.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	    		public void onCancel(DialogInterface dialog){finish();}
	    	})
	        .create();
        
		default:
			return null;
		}
    }
    
    /**
     * Synchronized on this, like getNumber, setNumber and backspace, so edits to the number do
     * not interleave.
     */
    private synchronized void appendDigit(String digit)
    {
        EditText inputView = numberView;
        String buffer = inputView.getText().toString();
        int length = buffer.length();
        int position = inputView.getSelectionStart();
        
        // Digits past 22 characters are ignored, so a number typed on the keypad never grows
        // longer than 22.
        if(22 > length)
        {
            // A caret inside the text inserts the digit there and moves the caret after it: "123"
            // with the caret at 1 plus "9" gives "1923" with the caret at 2.
            if(position < length)
            {
                StringBuffer sb = new StringBuffer(buffer);
                sb.insert(position, digit);
                inputView.setText(sb);
                inputView.setSelection(++position);
            }
            else if(position == length)
            {
                inputView.append(digit);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bound to the main looper, so every task posted through it touches views on the UI
        // thread.
        handler = new Handler(this.getMainLooper());

        dtmfPlayer = new TonePlayer();
        PresenceCache.getInstance(this, getSupportLoaderManager());
        
        Thread.currentThread().setName("GUI Thread");
        
        // Private preferences shared by the app; dial() reads the always-ask choice from them and
        // onActivityResult reads the credentials.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);

        // Registered before the layout exists, so any handler that touches views has to run after
        // LayoutTask; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
                "com.elvalio.dialer.dialpad_intent_filter"));

        statusTask = new StatusUpdater();
        operatorTask = new OperatorUpdater();
        websiteTask = new WebsiteUpdater();
        callButtonTask = new CallButtonUpdater();
        resetTask = new ResetTask();
        layoutTask = new LayoutTask();

        // Posted rather than run, so the layout is built on the next pass of the main looper;
        // tasks posted later queue up behind it.
        handler.post(layoutTask);
    }
    
    /**
     * An empty number redials the last called number by filling it in, without placing the call.
     */
    private void dial(String number)
    {
		String defaultNumber = "";
        // A number over 22 characters is not dialled; the status line shows the balance instead.
        if(number.length() > 22)
        {
        	defaultNumber = balance;
            ((RootActivity) getParent()).setStatusText(defaultNumber);
        }
        else if(number.length() == 0)
        {
        	// Filled in only when the database returns a non-empty last number.
        	String lastNumber = DialerDatabase.getInstance(this).getLastCalledNumber();
        	
        	if(lastNumber.length() != 0)
        		setNumber(lastNumber);
        }
        else
        	if(SIPProvider.callRoutingAvailable && preferences.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes)
        {
        	// Routing is asked only if the provider reports it is available and the saved choice
        	// equals the always-ask-yes id; the preference holds a view id, not a boolean.
        	showDialog(14);
        }
        else
        {
        	((RootActivity) getParent()).sendCommand(number, 1);
        	// defaultNumber is still empty on this path, so this clears the field after the number
        	// is sent.
        	setNumber(defaultNumber);
        }
    }
    
    /**
     * Clears the balance, info text, rate, duration, dial buffer and number; clearing the number
     * also fires the text watcher, which empties the rate views again.
     */
    private final class ResetTask implements Runnable
    {
        public void run()
        {
            balance ="";
            infoText = "";
            rateView.setText("");
			durationView.setText("");
			dialBuffer = new StringBuilder();
            numberView.setText("");
        }
    }
    
    //Update operator website
    public void updateOperatorWebsite()
    {
        handler.post(websiteTask);
    }

    private final class WebsiteUpdater implements Runnable
    {
    	StunInfo stunInfo = SIPProvider.getStunInfo();

    	public void run()
		{
    		// A single website is shown as fixed text; two or more start websiteRotator; an empty
    		// list leaves the view unchanged.
    		if(stunInfo.operatorWebsite.size() == 1)
    			websiteView.setText(stunInfo.operatorWebsite.get(0));
    		else if(stunInfo.operatorWebsite.size() > 1)
    			handler.post(websiteRotator);
    	}
    }
    
    public void setCallEnabled(boolean enabled)
    {
    	// The flag is stored on the shared task before it is posted, so the button ends up with
    	// the last value set.
    	CallButtonUpdater.setEnabled(callButtonTask, enabled);
    	handler.post(callButtonTask);
    }

    private final class CallButtonUpdater implements Runnable
	{
		private boolean enabled;
		
		/**
		 * Static helper that writes the flag of the given task, so a call with no task reference
		 * cannot change any button.
		 */
		public static void setEnabled( CallButtonUpdater task , boolean flag)
		{
			task.enabled = flag;
		}
		
		public void run()
		{
			callButton.setEnabled(enabled);
		}
	}
    
    //Update operator name
    public void setOperatorName(String operator)
    {
        operatorName = operator;
        handler.post(operatorTask);
    }

    private final class OperatorUpdater implements Runnable
    {
        public void run()
        {
            operatorView.setText(operatorName);
        }
    }

    //Update status
    public void setStatus(String text)
    {
        statusText = text;
    	handler.post(statusTask);
    }
    private final class StatusUpdater implements Runnable
    {
        public void run()
        {
            statusView.setText(statusText);
        }
    }

    /**
     * Each dial key plays a tone, with 0 to 9 for digits, 10 for star and 11 for hash, matching
     * onKeyDown, and then inserts its character.
     */
    public void onClick(View v) 
    {
        switch (v.getId())
        {
            case R.id.button_1:
                dtmfPlayer.playTone(1);
                appendDigit("1");
                break;
            case R.id.button_2:
                dtmfPlayer.playTone(2);
                appendDigit("2");
                break;
            case R.id.button_3:
                dtmfPlayer.playTone(3);
                appendDigit("3");
                break;
            case R.id.button_4:
                dtmfPlayer.playTone(4);
                appendDigit("4");
                break;
            case R.id.button_5:
                dtmfPlayer.playTone(5);
                appendDigit("5");
                break;
            case R.id.button_6:
                dtmfPlayer.playTone(6);
                appendDigit("6");
                break;
            case R.id.button_7:
                dtmfPlayer.playTone(7);
                appendDigit("7");
                break;
            case R.id.button_8:
                dtmfPlayer.playTone(8);
                appendDigit("8");
                break;
            case R.id.button_9:
                dtmfPlayer.playTone(9);
                appendDigit("9");
                break;
            case R.id.button_star:
                dtmfPlayer.playTone(10);
                appendDigit("*");
            	break;
            case R.id.button_0:
                dtmfPlayer.playTone(0);
                appendDigit("0");
                break;
            case R.id.button_hash:
                dtmfPlayer.playTone(11);
                appendDigit("#");
                break;

            case R.id.call:
                {
                    String number = getNumber();
                    dial(number);
                }
                break;
                
            case R.id.delete:
                synchronized (this)
                {
                    // Locked on the activity, like the other edits to the number, so a deletion
                    // does not interleave with them.
                    numberView.backspace();
                }
                break;
                
            case R.id.add_contact:
            	Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            	contactIntent.setType("vnd.android.cursor.item/contact");
            	// Hands the current number to the contacts app, which adds it to a contact or
            	// edits one.
            	contactIntent.putExtra("phone", getNumber());
            	startActivity(contactIntent);
            	break;
        }
        // Puts focus back on the number after any button, so the caret and hardware key input stay
        // in the number field.
        numberView.requestFocus();
    }

	/**
	 * Registered on the delete button only, so a long press clears the whole number; returning
	 * true consumes the event so the normal click does not also delete one character.
	 */
	public boolean onLongClick(View view)
    {
        setNumber("");
        return true;
    }
	
	public synchronized String getNumber()
    {
        return numberView.getText().toString();
    }
	public synchronized void setNumber(String number)
    {
        numberView.setText(number);
        // Moves the caret to the end so that the next key press appends.
        numberView.setSelection(number.length());
    }
    
    /**
     * Builds the screen: loads the layout, finds every view the updaters use, and then resets and
     * refreshes the display.
     */
    private final class LayoutTask implements Runnable
    {
    	public void run()
    	{
    		setContentView(R.layout.main);
    		findViewById(R.id.delete).setOnLongClickListener(ITelMobileDialerGUI.this);
    		Configuration config = getResources().getConfiguration();
    		// With a hardware keyboard in landscape, the on-screen keypad is hidden and only
    		// hardware keys enter digits.
    		if(config.keyboard != Configuration.KEYBOARD_NOKEYS && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
    			findViewById(R.id.keypad).setVisibility(View.GONE);
    		callButton = findViewById(R.id.call);
    		operatorView = ((DynamicTextView) findViewById(R.id.operator));
    		statusView = ((DynamicTextView) findViewById(R.id.status));
    		
    		numberView = (NumberView) findViewById(R.id.number);
    		numberView.addTextChangedListener(new TextWatcher(){
    			@Override
    			public void afterTextChanged(Editable s)
    			{
    				// Fires after every change from any source, typing, setNumber or reset; an
    				// empty number clears the rate and duration.
    				if(getNumber().length()==0)
    				{
    					rateView.setText("");
        				durationView.setText("");
    				}else
    				{
    					// Each non-empty change sends the whole number to the parent as an
    					// operator code.
    					String number = getNumber();
    			    	((RootActivity) getParent()).sendOperatorCode(number);
    				}
    			}
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count){}});
	        
    		websiteView = (DynamicTextView) findViewById(R.id.website);
    		
    		rateView = (TextView) findViewById(R.id.rate);
    		
    		durationView = (TextView) findViewById(R.id.duration);

            numberView.requestFocus();

            // Runs last, after every view field is assigned, since ResetTask writes to the number,
            // rate and duration views.
            ITelMobileDialerGUI.this.resetDisplay();

    		refreshInfo(ITelMobileDialerGUI.this);
    	}
    }

    public void resetDisplay()
    {
    	handler.post(resetTask);
    }

    /**
     * Copies the parent's current operator name and posts both the operator and the website tasks,
     * refreshing the two lines together.
     */
    static void refreshInfo(ITelMobileDialerGUI dialerGUI)
    {
        dialerGUI.operatorName = ((RootActivity)dialerGUI.getParent()).getOperatorName();
        dialerGUI.handler.post(dialerGUI.operatorTask);
        dialerGUI.handler.post(dialerGUI.websiteTask);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
			case 0:

                // The returned list starts with the contact name, followed by its numbers.
                contactNumbers = ContactWrapper.getInstance().getContactNames(this, intent.getData());
				
				// Under two entries means no number, exactly two means one number that is filled
				// in directly, and more opens the choice dialog.
				int count = contactNumbers.size();
				if(count < 2)
					Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
				else if(count == 2)
					setNumber(contactNumbers.get(1).replaceAll("\\D", ""));
				else
				{
					// Removing first forces onCreateDialog to rebuild dialog 4 from the new list
					// instead of showing the old one.
					removeDialog(4);
					showDialog(4);
				}
				
				break;
			case 2:
            	// The extra may be any object; toString turns it into the text of the number.
            	Object o = intent.getExtras().get("number");

            	if(o != null)
            	{
            		setNumber(o.toString());
            	}
            	break;
            case 15:
            	// A successful result for request 15 closes the whole app.
            	terminate(ITelMobileDialerGUI.this);
            	break;
			}
		}
		else if(resultCode == RESULT_CANCELED)
		{
			switch(requestCode)
			{
				case 1:
					// Comparing lengths treats a missing username or password the same as an empty
					// one.
					if(preferences.getString("username", "").length() == 0
							|| preferences.getString("password", "").length() == 0)
							showDialog(13);
			}
		}
	}
	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Maps the key to the digit or symbol the device's key map prints on it; character matches
	    // are tested before key codes, and any other key returns false so the system handles it.
	    KeyCharacterMap keymap = KeyCharacterMap.load(event.getDeviceId());
	    char number = keymap.getNumber(keyCode);
	    
		// The tone index is the digit itself, so key '7' plays tone 7.
		if(number >= '0' && number <= '9')
		{
			dtmfPlayer.playTone(number - '0');
			appendDigit(Character.toString(number));
		}
		else if(number == '*')
		{
			dtmfPlayer.playTone(10);
			appendDigit(Character.toString(number));
		}
		else if(number == '#')
		{
			dtmfPlayer.playTone(11);
			appendDigit(Character.toString(number));
		}
		else if(keyCode == KeyEvent.KEYCODE_DEL)
		{
			synchronized (this)
			{
				numberView.backspace();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_CALL)
		{
			String number2 = getNumber();
			dial(number2);
		}
		else if(keyCode == KeyEvent.KEYCODE_ENDCALL)
		{
			((RootActivity) getParent()).sendRegisterCommand();
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
		    // Back shows the exit confirmation instead of closing the screen; returning true stops
		    // the default back action.
		    showDialog(7);
		}
		else
			return false;

		return true;
	}
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Drops a layout task still waiting if the activity is destroyed first, and ends the
        // website rotation.
        handler.removeCallbacks(layoutTask);
        // Ends the website rotation, which would otherwise keep posting itself every three
        // seconds.
        handler.removeCallbacks(websiteRotator);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        // Set only by the connect button of the no-network dialog, so reconnectNetwork runs once
        // per trip to the Wi-Fi settings.
        if(returningFromSettings)
        {
            synchronized (ITelMobileDialerGUI.this)
            {
                ((RootActivity)getParent()).reconnectNetwork();
            }
            
            returningFromSettings = false;
        }
    }
    protected void onStop()
    {
        super.onStop();
    }

    static void terminate(ITelMobileDialerGUI dialerGUI)
    {
        // Set first, so the website rotation stops, then the parent is asked to exit, and this
        // screen finishes.
        dialerGUI.exiting = true;
        ((RootActivity)dialerGUI.getParent()).exitApp();
        dialerGUI.finish();
    }
}
