/*
 * Top-level tab container of the dialer. It starts and binds the dialer service, then waits on a
 * splash screen for a local "splash_intent" broadcast carrying the operator name before building
 * five tabs with the dialpad selected. The same receiver also triggers the operator-code and
 * network dialogs, app exit and the message badge. If saved credentials are incomplete it opens
 * Options and answers the result with dialogs or a message to the service. Other screens call its
 * public methods to send numbered messages to the service, update the status line and registration
 * icon, and switch tabs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpEngine;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;
import app.database.DialerDatabase;
import app.misc.util.MiscUtils;

public class RootActivity extends TabActivity
{
    /**
     * Static, so it outlives this activity: once the first operator name arrives it stays false
     * for the process, and a recreated RootActivity skips the splash and builds tabs straight in
     * onCreate.
     */
    public static boolean showSplash = true;

    private DialerServiceBinder serviceConnector = null;

    /**
     * Created with the activity on the main thread; the posting methods below go through it so
     * dialogs and views are touched on that thread even when called from elsewhere.
     */
    private Handler handler = new Handler();
    private NetworkDialogTask networkDialogTask = new NetworkDialogTask();
    private OperatorCodeDialogTask operatorCodeDialogTask;
    private TabHost tabHost;

    private String operatorName;
    private ImageView registrationIcon;
    private TextView infoText;
    static StunInfo stunInfo;

    SharedPreferences preferences;
    private Intent dialerServiceIntent;

    TextView imBadge;

    /**
     * Tab shown before the current touch on the contacts tab; starts at 2, the dialpad.
     */
    private int lastTab = 2;

    /**
     * Handles only the first matching extra per broadcast, in this order. "operator_name" builds
     * the tabs only while the splash is still showing, so later repeats are ignored.
     */
    BroadcastReceiver splashReceiver = new BroadcastReceiver()
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    Bundle extras = intent.getExtras();
	    if (extras != null)
	    {
		if (extras.containsKey("operator_name"))
		{
		    if (showSplash)
		    {
			showSplash = false;
			operatorName = intent.getExtras().getString("operator_name");
			setupTabs();
		    }
		}
		else if (extras.containsKey("get_operator"))
		{
		    showOperatorCodeDialog();
		}
		else if (extras.containsKey("newtork_unavialble"))
		{
		    showNetworkDialog(RootActivity.this);
		}
		else if (extras.containsKey("exit"))
		{
		    exitApp();
		}
		else if (extras.containsKey("show_tab_notification"))
		{
		    updateTabBadge();
		}
	    }
	}
    };

    /**
     * Static entry for callers holding an activity reference; posts rather than calling showDialog
     * directly so the dialog opens on the handler's thread.
     */
    static void showNetworkDialog(RootActivity rootActivity)
    {
	rootActivity.handler.post(rootActivity.networkDialogTask);
    }

    /**
     * Dialog id 100 is the operator-code prompt built in onCreateDialog.
     */
    private final class OperatorCodeDialogTask implements Runnable
    {
	public void run()
	{
	    showDialog(100);
	}
    }

    private final class NetworkDialogTask implements Runnable
    {
	public void run()
	{
	    showDialog(12);
	}
    }

    /**
     * Inflates a custom indicator with the icon scaled to fit, and hosts the given activity intent
     * as the tab content. Only the tab named "im" keeps its notification view, which
     * updateTabBadge later fills.
     */
    private void addTab(TabHost.TabSpec tabSpec, String name, Drawable res, Intent intent)
    {
	View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_inaani, getTabWidget(), false);

	ImageView ind = ((ImageView) indicator.findViewById(R.id.icon));
	ind.setImageDrawable(res);
	ind.setScaleType(ImageView.ScaleType.FIT_CENTER);
	if (name.equals("im"))
	{
	    imBadge = (TextView) indicator.findViewById(R.id.notification);
	}
	tabSpec.setIndicator(indicator);
	tabSpec.setContent(intent);

	tabHost.addTab(tabSpec);
    }

    boolean restartPending = false;

    /**
     * Requests a SIP provider restart by local broadcast on the dialer GUI action; only the
     * presence of the extra is used, its value is empty.
     */
    final synchronized void restartSipProvider()
    {
	Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
	intent.putExtra("restart_sip_provider", "");
	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Replaces the splash with the tab layout, so it must run after onCreate sets preferences. Tab
     * order is 0 history, 1 contacts, 2 dialpad, 3 messages, 4 more; showDialpadTab, onNewIntent,
     * startTopUp and the touch listener below rely on these indices.
     */
    private void setupTabs()
    {
	setContentView(R.layout.root_inaani);

	registrationIcon = (ImageView) findViewById(R.id.registration_status);
	// The registration icon is hidden when the STUN info says VOIP is off.
	if (!SIPProvider.getStunInfo().VOIP)
	    registrationIcon.setVisibility(View.INVISIBLE);

	infoText = (TextView) findViewById(R.id.info);

	stunInfo = SIPProvider.getStunInfo();
	tabHost = (TabHost) findViewById(android.R.id.tabhost);
	tabHost.setup();

	TabHost.TabSpec phoneTab = tabHost.newTabSpec("tide1");
	TabHost.TabSpec contactTab = tabHost.newTabSpec("tid2");
	TabHost.TabSpec mainTab = tabHost.newTabSpec("tid3");
	TabHost.TabSpec msgTab = tabHost.newTabSpec("tid4");
	TabHost.TabSpec moreTab = tabHost.newTabSpec("tid5");

	int historyIconRes = R.drawable.tab_history_icon_selector;
	int contactsIconRes = R.drawable.tab_contacts_icon_selector;
	int dialpadIconRes = R.drawable.tab_dialpad_icon_selector;
	int messagesIconRes = R.drawable.tab_message_icon_selector;
	int moreIconRes = R.drawable.tab_more_icon_selector;

	Intent historyIntent = new Intent(this, CallLogActivity.class);
	Intent contactIntent = new Intent(this, PhoneBookContainerActivity.class);
	Intent dialerIntent = new Intent(this, ITelMobileDialerGUI.class);
	Intent msgIntent = new Intent(this, SMSHistoryFragmentActivity.class);
	Intent moreIntent = new Intent(this, MorePageActivity.class);

	addTab(phoneTab, "", this.getResources().getDrawable(historyIconRes), historyIntent);
	addTab(contactTab, "", this.getResources().getDrawable(contactsIconRes), contactIntent);
	addTab(mainTab, "", this.getResources().getDrawable(dialpadIconRes), dialerIntent);
	addTab(msgTab, "im", this.getResources().getDrawable(messagesIconRes), msgIntent);
	addTab(moreTab, "", this.getResources().getDrawable(moreIconRes), moreIntent);

	showDialpadTab();

	String user = preferences.getString("username", "");
	String pass = preferences.getString("password", "");
	String pin = preferences.getString("PIN", "");
	String ccPassword = preferences.getString("pass", "");

	// Auto-provisioned setups start with no credential requirement; otherwise an empty username or
	// password requires registration. Callthrough type 1 also needs a PIN and type 2 a PIN plus
	// the "pass" value; other types change nothing. E.g. AUTO_PROVISION on, CALLTHROUGH on, type
	// 2, PIN "1234", pass "" gives true, so Options opens with request 100010.
	boolean mustRegister = stunInfo.AUTO_PROVISION ? false : (user.length() == 0 || pass.length() == 0);
	if (stunInfo.CALLTHROUGH)
	{
	    switch (stunInfo.DID_AUTHENTICATION_TYPE)
	    {
	    case 1:
		mustRegister = (pin.length() == 0) ? true : mustRegister;
		break;
	    case 2:
		mustRegister = ((pin.length() == 0) || (ccPassword.length() == 0)) ? true : mustRegister;
		break;
	    }
	}

	if (mustRegister)
	{
	    startActivityForResult(new Intent(this, Options.class), 100010);
	}

	updateTabBadge();

	// Tapping the contacts tab while it is already shown asks the phone book to hide its details.
	// lastTab is refreshed on every event, down included, so on the up event it still holds the
	// tab shown before this tap; returning false lets the tab host switch tabs as usual.
	tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener()
	{
	    @Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
		if (event.getAction() == android.view.MotionEvent.ACTION_UP)
		{
		    if (lastTab == 1)
		    {
			// Posted so hideDetails runs after the current touch handling finishes.
			handler.post(new Runnable()
			{
			    @Override
			    public void run()
			    {
				if (getCurrentActivity() instanceof PhoneBookContainerActivity)
				{
				    PhoneBookContainerActivity activity = (PhoneBookContainerActivity) getCurrentActivity();
				    activity.hideDetails();
				}
			    }
			});
		    }
		}
		lastTab = tabHost.getCurrentTab();
		return false;
	    }
	});
    }

    /**
     * Selects the dialpad and, if Options flagged an operator-code change, shows the
     * non-cancelable change alert.
     */
    public void showDialpadTab()
    {
	tabHost.setCurrentTab(2);
	if (Options.opCodeChanged)
	    showDialog(100012);
    }

    /**
     * Posts message code 7 to the bound service, then finishes; onDestroy afterwards unbinds and
     * stops the service.
     */
    public void exitApp()
    {
	Message m = serviceConnector.getService().newMessage();
	m.what = 7;
	serviceConnector.getService().postMessage(m, null);
	finish();
    }

    public void showOperatorCodeDialog()
    {
	handler.post(operatorCodeDialogTask);
    }

    /**
     * Handles only the Options request 100010 from setupTabs. OK with a changed operator code
     * shows alert 100012, OK otherwise posts code 11 as sendRegisterCommand does, and cancel shows
     * the empty-credential dialog 100011; other result codes do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);

	if (requestCode == 100010)
	{
	    if (resultCode == RESULT_OK)
	    {
		if (Options.opCodeChanged)
		{
		    showDialog(100012);
		}
		else
		{
		    Message m = serviceConnector.getService().newMessage();
		    m.what = 11;
		    serviceConnector.getService().postMessage(m, null);
		}
	    }
	    else if (resultCode == RESULT_CANCELED)
	    {
		showDialog(100011);
	    }
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// preferences must be set before setupTabs, which reads credentials from it.
	preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);
	ITelMobileDialerGUI.firstLaunch = preferences.getBoolean("first_launch", true);

	dialerServiceIntent = new Intent(this, DialerService.class);
	// Started as well as bound so the service does not depend on the binding alone; onDestroy
	// undoes both.
	startService(dialerServiceIntent);

	serviceConnector = new DialerServiceBinder(this);
	serviceConnector.bind();

	// Registered before the splash layout appears so the operator-name broadcast that ends the
	// splash can arrive; unregistered in onDestroy.
	LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));

	String opCode = preferences.getString("op_code", "");
	// Seeds the operator code from the string resource when none is stored yet.
	if (opCode.length() == 0)
	{
	    preferences.edit().putString("op_code", this.getString(R.string.opcode)).commit();
	}

	operatorCodeDialogTask = new OperatorCodeDialogTask();

	if (showSplash)
	{
	    setContentView(R.layout.splash);
	}
	else
	{
	    setupTabs();
	}
    }

    /**
     * Builds dialogs for showDialog, and the activity caches each one after the first call. Ids
     * are 100 operator-code prompt, 100012 operator-code-changed alert, 12 network dialog and
     * 100011 empty-credential dialog; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
	Dialog dialog;
	switch (id)
	{
	case 100:
	{

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);

	    EditText input = new EditText(this);
	    // Numeric input only; OK hands the entry to OpCodeSaveListener and cancelling goes to
	    // RootExitCancelListener.
	    input.setInputType(InputType.TYPE_CLASS_NUMBER);
	    input.setHint(R.string.operator_code_hint);

	    builder.setPositiveButton(android.R.string.ok, new OpCodeSaveListener(this, input));
	    builder.setOnCancelListener(new RootExitCancelListener(this));

	    dialog = builder.create();
	    ((AlertDialog) dialog).setView(input, 10, 10, 10, 10);

	    return dialog;
	}
	case 100012:
	{
	    // setCancelable(false) leaves the OK button as the only way to close this alert.
	    dialog = new AlertDialog.Builder(this).setTitle(R.string.opcode_changed_title).setIcon(R.drawable.icon).setMessage(R.string.opcode_changed_alert)
		    .setPositiveButton(R.string.ok_button, new ResetAndRestartClickListener(this)).setCancelable(false).create();
	    return dialog;
	}
	case 12:
	{
	    dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.network_dialog_content).setTitle(R.string.network_dialog_title)
		    .setPositiveButton(R.string.network_dialog_connect, new WifiSettingsClickListener(this))
		    .setNegativeButton(R.string.network_dialog_work_offlie, new ResetDialerClickListener(this)).setOnCancelListener(new RootDialogCancelListener(this))
		    .create();
	    return dialog;
	}

	case 100011:
	{
	    dialog = new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title).setIcon(R.drawable.icon).setMessage(R.string.empty_credential_alert)
		    .setPositiveButton(R.string.yes_button, new OptionsClickListener(this)).setNegativeButton(R.string.no_button, new RootFinishClickListener(this))
		    .setOnCancelListener(new RootCancelFinishListener(this)).create();
	    return dialog;
	}

	}

	return null;
    }

    @Override
    protected void onDestroy()
    {
	// Unregisters first so no broadcast reaches a destroyed activity, then unbinds before stopping
	// the service.
	LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
	serviceConnector.unbind();
	stopService(dialerServiceIntent);
	super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
	super.onNewIntent(intent);

	// A view action with a data Uri is looked up as a contacts data row; a row with one of this
	// app's call or IM MIME types becomes a "startcall" or "startims" broadcast carrying the row's
	// number.
	String action = intent.getAction();
	if (action != null)
	{
	    if (action.equals(Intent.ACTION_VIEW))
	    {
		Uri uri = intent.getData();
		Log.d("DATA", intent.getDataString());

		ContactUtils.ContactInfo info = null;
		if (uri != null)
		{
		    try
		    {
			ContentResolver contentResolver = getContentResolver();
			ContactUtils.ContactInfo tempInfo = new ContactUtils.ContactInfo();
			// Only the first row is read: DATA1 is taken as the number, DATA2 and DATA3 as summary
			// and details.
			Cursor cursor = contentResolver.query(uri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
			    tempInfo.uri = uri;
			    tempInfo.mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
			    tempInfo.number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
			    tempInfo.summary = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
			    tempInfo.details = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
			    tempInfo.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

			}
			cursor.close();
			// Any exception in the lookup skips this assignment and leaves info null, so nothing
			// is broadcast; an empty result still gives an info with null fields, which the
			// mimeType check then ignores.
			info = tempInfo;
		    }
		    catch (Exception e)
		    {

		    }
		}
		if (info != null)
		{
		    Log.d("DATA", MiscUtils.newBuilder("name: ").append(info.displayName).append("number: ").append(info.number).append("mimetype: ").append(info.mimeType)
			    .append("summery: ").append(info.summary).append("details: ").append(info.details).toString());

		    if (info.mimeType != null)
		    {
			if (info.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call"))
			{
			    Intent i = MiscUtils.buildIntent("com.elvalio.itelmobiledialer.dialerguiintent", "startcall", info.number);
			    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			}
			else if (info.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im"))
			{
			    Intent i = MiscUtils.buildIntent("com.elvalio.itelmobiledialer.dialerguiintent", "startims", info.number);
			    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			}
		    }

		}
	    }
	}

	// Extras pick a tab after any view handling above: "hi" opens messages (3) and "missed" opens
	// history (0).
	Bundle extras = intent.getExtras();
	if (extras != null)
	{
	    if (extras.containsKey("hi"))
	    {
		tabHost.setCurrentTab(3);
	    }
	    else if (extras.containsKey("missed"))
	    {
		tabHost.setCurrentTab(0);
	    }
	}
    }

    @Override
    protected void onResume()
    {
	super.onResume();

	// Defers a SIP restart until the activity resumes, then clears the flag so it runs once.
	if (restartPending)
	{
	    restartSipProvider();
	    restartPending = false;
	}

	// Checked on every resume so the operator-code-changed alert comes back after another screen
	// while the flag is still set.
	if (Options.opCodeChanged)
	    showDialog(100012);
    }

    @Override
    protected void onUserLeaveHint()
    {
	super.onUserLeaveHint();
    }

    /**
     * Null until the splash receiver delivers an operator name.
     */
    public String getOperatorName()
    {
	return operatorName;
    }

    /**
     * The code is sent only while SIPProvider reports registration; otherwise it is dropped
     * without notice.
     */
    public void sendOperatorCode(String code)
    {
	if (SIPProvider.registered)
	{
	    serviceConnector.getService().requestRateDuration(code);

	}
    }

    /**
     * Returns to the dialpad, then posts message code 12.
     */
    public void reconnectNetwork()
    {
	showDialpadTab();
	Message m = serviceConnector.getService().newMessage();
	m.what = 12;
	serviceConnector.getService().postMessage(m, null);
    }

    public void sendRegisterCommand()
    {
	Message m = serviceConnector.getService().newMessage();
	m.what = 11;
	serviceConnector.getService().postMessage(m, null);
    }

    /**
     * command_id becomes the message code and the string travels in obj.
     */
    public void sendCommand(String command, int command_id)
    {
	Message m = serviceConnector.getService().newMessage();
	m.what = command_id;
	m.obj = command;
	serviceConnector.getService().postMessage(m, null);
    }

    /**
     * Posts the update to the handler so the TextView is changed on its thread; infoText exists
     * only after setupTabs.
     */
    public void setStatusText(String text)
    {
	final CharSequence statusText = text;
	handler.post(new Runnable()
	{
	    @Override
	    public void run()
	    {
		RootActivity.this.infoText.setText(statusText);
	    }
	});
    }

    /**
     * Picks the active or inactive drawable now and applies it on the handler thread.
     */
    public void setRegistrationIcon(boolean registered)
    {
	final int iconRes = registered ? R.drawable.active : R.drawable.inactive;
	handler.post(new Runnable()
	{
	    @Override
	    public void run()
	    {
		RootActivity.this.registrationIcon.setBackgroundResource(iconRes);
	    }
	});
    }

    /**
     * Configures top-up with the service's credentials and the signalling server's host and port;
     * any exception is printed and ignored, and the switch to tab 4 still happens.
     */
    public void startTopUp()
    {
	showDialpadTab();

	DialerService service = serviceConnector.getService();

	try
	{
	    TopUpEngine.configure(service.getUsername(), service.getPassword(), SIPProvider.signalingServerAddress.getAddress().getHostAddress(), SIPProvider.signalingServerAddress.getPort());
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	tabHost.setCurrentTab(4);
    }

    /**
     * Reads the unread count from the database on each call, showing it on the messages badge when
     * nonzero and hiding the badge otherwise; before setupTabs the badge is null and nothing
     * changes.
     */
    public void updateTabBadge()
    {
	int unreadCount = DialerDatabase.getInstance(this).getUnreadCount();
	if (imBadge != null && unreadCount != 0)
	{
	    imBadge.setVisibility(View.VISIBLE);
	    imBadge.setText(unreadCount + "");
	}
	else
	{
	    if (imBadge != null)
		imBadge.setVisibility(View.GONE);
	}
    }
}
