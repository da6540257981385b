/*
 * Shows one chat, either with a single number or with a group, and sends what the user types.
 * Messages come from the local database through a loader, 50 rows per page, and a cursor adapter
 * draws them. Outgoing messages and group commands leave as local broadcasts. A registered
 * receiver applies incoming presence, balance, registration, group and avatar updates. Public
 * static fields such as currentNumber, groupId, isGroup and copiedText are shared with any class.
 * Paging runs in a loop: binding the top row asks for one more page, and onMessagesLoaded compares
 * row counts to decide whether to keep paging.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, PopupWindow.OnDismissListener
{
	/**
	 * Peer number of a one-to-one chat, resolved through the database in onCreate. It is null for
	 * a group chat and is reset to empty in onDestroy.
	 */
	public static String currentNumber = "";
	public static boolean isGroup = false;
	/**
	 * Null while a new group is still being created. It is filled from the "groupid" extra or from
	 * the group_created broadcast, and the loader reads group messages only once it is set.
	 */
	public static String groupId = null;
	/**
	 * Text of the last long-pressed bubble. It is also passed as the "compose" extra when a picked
	 * contact's chat is opened.
	 */
	public static String copiedText = "";
	public static String selectedNumber = "";
	public static Long selectedDate;
	/**
	 * Set by sendMessage and cleared at the end of every onMessagesLoaded, so only the next load
	 * after a send reacts to it.
	 */
	public static boolean messageSent = false;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean resumed = false;
	private String groupName;
	/**
	 * Numbers whose avatar changed. bindView reloads each one past the image cache once, then
	 * removes it.
	 */
	private HashSet<String> updatedImages;
	/**
	 * Checked in onDismiss. When true, closing the options popup opens the system contact picker
	 * with request code 100.
	 */
	public static boolean pendingContactPick = false;

	/**
	 * Paging state. previousCount is the row count after the last load that grew. cursorCount is
	 * written on the loader thread. pageNumber counts requested pages of 50 rows, lastPageNumber
	 * is its value at the last finished load, and allLoaded stops further paging.
	 */
	private int previousCount=0;
	int cursorCount=0;
	private int pageNumber=1;
	private int lastPageNumber=1;
	private boolean allLoaded=false;

	private MessageCursorAdapter messageAdapter;
	private EditText messageInput = null;
	DialerDatabase database;
	ListView messageList = null;
	private Handler handler;
	private LinearLayout showOptionsLayout = null;
	private ImageView stateIcon = null;
	private TextView nameView = null;
	private TextView numberView = null;
	private LinearLayout contactInfoBar = null;
	private ImageButton sendButton = null;
	private ImageButton emoticonButton = null;
	boolean groupCreating = false;
	GridView emoPad = null;
	/**
	 * Popup offsets in pixels, converted from dp in onCreate: meOffsetX is 5dp, popupOffsetY is
	 * -40dp and popupOffsetX is -190dp.
	 */
	private int meOffsetX;
	private int popupOffsetY;
	private int popupOffsetX;
	private ImageView avatarView;
	public MessageOptionsPopup messageOptionsPopup;
	/**
	 * Screen rectangles of the last long-pressed received and sent bubbles, used to place the
	 * options popup.
	 */
	private Rect bubbleRectHe;
	private Rect bubbleRectMe;
	String[] groupNumbers = null;
	/**
	 * Both default to true. For an existing group they come from the database in onCreate.
	 */
	private boolean isAdmin = true;
	private boolean canSend = true;
	private String composeText = "";//for compose support
	/**
	 * Smallest screen y the options popup may use. A bubble top above it is clamped to this value.
	 */
	private int minTop;
	private int avatarSize;
	/**
	 * Maps a number to its display name, falling back to the number itself. It is filled in
	 * onCreate and refreshGroupMembers, and lazily in bindView.
	 */
	private HashMap<String, String> contactNames;
	int loadedCount = 0;
	private boolean loadingMore = false;


	/**
	 * Static helper that reads the input through the given activity and hides the emoticon pad.
	 * Only exactly empty text is skipped.
	 */
	static void sendMessage(SendMessageActivity parent){
		String messageContent = parent.messageInput.getText().toString();
		parent.findViewById(R.id.emo_pad).setVisibility(View.GONE);
		// Sending requires SIP registration. Empty input sends nothing, and messageSent is set so
		// the next load scrolls to the end.
		if(SIPProvider.registered){
			if (!parent.messageInput.getText().toString().equals("")) {
				messageSent = true;
				if (groupId == null) {
					// A one-to-one message goes to the resolved peer number. A group message goes
					// to groupId instead.
					parent.sendDialerCommand("outgoingmessage", parent.database.resolveNumber(currentNumber),
							messageContent);
				} else {
					parent.sendDialerCommand("outgoinggroupmessage", groupId, messageContent);
				}
				parent.messageInput.setText("");
			}
		} else {
			Toast.makeText(parent, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the avatar and the sending bar again after onCreate hid them because canSend was
	 * false. The receiver calls it on a group_joined broadcast for this group.
	 */
	static void showSending(SendMessageActivity parent){
		parent.avatarView.setVisibility(View.VISIBLE);
		parent.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Removes any fragment tagged "dialog" before showing a new one. Adding to the back stack lets
	 * Back close the dialog. The member numbers, group name and group id travel as arguments.
	 */
	static void showGroupMembersDialog(SendMessageActivity parent, String[] groupNumbers){
		FragmentTransaction ftr = parent.getSupportFragmentManager().beginTransaction();
		Fragment prev = parent.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ftr.remove(prev);
		}
		// Create and show the dialog.
		ftr.addToBackStack(null);
		GroupMembersDialogFragment newFragment = new GroupMembersDialogFragment();
		Bundle args = new Bundle();
		args.putStringArray("numbersArray", groupNumbers);
		args.putString("groupname", parent.groupName);
		args.putString("groupid", groupId);
		newFragment.setArguments(args);
		newFragment.show(ftr, "dialog");
	}

	/**
	 * The local name and the title change at once, without waiting for a reply. A later
	 * update_group_name broadcast reloads the name from the database.
	 */
	static void changeGroupName(SendMessageActivity parent, String newGroupName){
		parent.sendDialerCommand("changegroupname", groupId, newGroupName);

		parent.groupName = newGroupName;
		parent.nameView.setText(newGroupName);
	}

	/**
	 * The action name is used as the extra key and the payload is a two-element array. For
	 * example, ("creategroup", "a;b", "Group") puts ["a;b", "Group"] under the key "creategroup".
	 */
	private void sendDialerCommand(String action, String dest, String message)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(action, new String[] { dest, message });
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Called from onPrepareOptionsMenu, so each menu press flips the options panel.
	 */
	final void toggleOptions(){
		if(optionsLayout.getVisibility()==View.GONE) {
			optionsLayout.setVisibility(View.VISIBLE);
		}else {
			optionsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Records each member's display name, or the number when no contact name exists, in
	 * contactNames. It then shows the member count and hides the input when the group has no
	 * members.
	 */
	private void refreshGroupMembers(){
		String names = "";
		for(int i=0; i<groupNumbers.length; i++) {
			String contactName = ContactUtils.getContactName(this, groupNumbers[i]);
			// Every member but the last gets a trailing ", ". Three members give "A, B, C".
			String seperator = i<groupNumbers.length-1?", ":"";
			if (contactName == null || contactName.equals("")) {
				names = names + groupNumbers[i] + seperator;
				contactNames.put(groupNumbers[i], groupNumbers[i]);
			} else {
				names = names + contactName + seperator;
				contactNames.put(groupNumbers[i], contactName);
			}
		}
		// For example, three members show "3 participants".
		numberView.setText(groupNumbers.length + " participants" );
		if(groupNumbers.length < 1){
			messageInput.setVisibility(View.GONE);
		}else{
			messageInput.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Code 1001 adds members, 1002 removes members, and 100 is a contact pick. A chooser result
	 * started with code 0 is recognised by its "Return Action" extra, whatever its request code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1001) { //add group member
			if (resultCode == RESULT_OK) {
				ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
				String groupname = data.getStringExtra("groupname");
				// In a group, the picked numbers go to the dialer joined with ";".
				if (isGroup) {
					String[] tmp = new String[numbers.size()];
					numbers.toArray(tmp);
					sendDialerCommand("addgroupmember", groupId, DeviceUtils.join(";", tmp));
				} else {
					// A one-to-one chat turns into a new group chat. This activity closes and a
					// new one starts with create_group set, and the current peer is added to the
					// picked numbers. Picks [A, B] with peer C give [A, B, C].
					finish();
					numbers.add(currentNumber);
					Log.d("MobileDialer","Selected numbers "+numbers);
					Intent intent = new Intent(this, SendMessageActivity.class);
					String[] tmp = new String[numbers.size()];
					numbers.toArray(tmp);
					intent.putExtra("selectednumbers", tmp);
					intent.putExtra("groupname", groupname);
					intent.putExtra("create_group", true);
					startActivity(intent);
				}
			}
		}else if(requestCode == 1002){ //remove group members
			if (resultCode == RESULT_OK) {
				ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
				String[] tmp = new String[numbers.size()];
				numbers.toArray(tmp);
				// Selected numbers are joined with ";" the same way as for adding members.
				sendDialerCommand("removegroupmember", groupId, DeviceUtils.join(";", tmp));
			}
		}else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				List<String> contactData = new LinkedList<>();
				contactData = ContactWrapper.getInstance().getContactNames(this, data.getData());
				// The list size decides the case. Fewer than two entries shows a toast, exactly
				// two uses the entry at index 1, and more opens a chooser.
				int dataCount = contactData.size();

				if (dataCount < 2) {
					Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
				// Has one number
				} else if (dataCount == 2) {
					// The picked contact's chat opens over this one, with the copied text to send.
					Intent intent = new Intent(this, SendMessageActivity.class);
					// replaceAll("\\D", "") keeps only digits, so "+1 (23) 45" becomes "12345".
					intent.putExtra("number", contactData.get(1).replaceAll("\\D", ""));
					intent.putExtra("compose", copiedText);
					startActivity(intent);
				// Has multiple numbers, need to ask
				} else {
					Bundle listBundle = new Bundle();
					listBundle.putSerializable("PhoneList", (Serializable)contactData);
					Intent multipleNumberDialogIntent = new Intent(this, ConfirmDialogue.class);
					multipleNumberDialogIntent.putExtra("Action", "PickFromMultipleContactsForText");
					multipleNumberDialogIntent.putExtra("ListOfNumbers", listBundle);
					// The chooser's answer comes back through the "Return Action" check below.
					startActivityForResult(multipleNumberDialogIntent, 0);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT).show();
			}
		}

		// Guards the chooser check, since a result may carry no intent.
		if (data == null) return;

		// Handle multiple number selection
		if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText")) {
			String phoneNumber = data.getStringExtra("NumberPicked");
			// The chosen number's chat opens over this one, as for a contact with one number.
			Intent intent = new Intent(this, SendMessageActivity.class);
			intent.putExtra("number", phoneNumber.replaceAll("\\D", ""));
			intent.putExtra("compose", copiedText);
			startActivity(intent);
		}
	}

	/**
	 * Group-rename dialog. Listeners must be set before the view exists, because onCreateView
	 * attaches them only once. getGroupName returns null before that, and "Group" when the field
	 * is empty.
	 */
	public static class ChangeGroupNameDialog extends DialogFragment
	{
		private View.OnClickListener cancelListener;
		private View.OnClickListener okListener;
		private EditText groupNameEdit;
		private Button cancelButton;
		private Button okButton;
		
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			this.setStyle(STYLE_NO_TITLE, R.style.Dialog_No_Border);
		}
		
		public String getGroupName(){
			if (groupNameEdit != null){
				if(groupNameEdit.getText().toString().length() > 0){
					return groupNameEdit.getText().toString();
				} else {
					return "Group";
				}
			}
			return null;
		}
		
		/**
		 * Returns this so the setters can be chained.
		 */
		public SendMessageActivity.ChangeGroupNameDialog setCancelListener(View.OnClickListener l){
			this.cancelListener = l;
			return this;
		}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout, container, false);
			cancelButton = (Button)v.findViewById(R.id.buttonCancel);
			okButton = (Button)v.findViewById(R.id.buttonOK);
			groupNameEdit = (EditText)v.findViewById(R.id.editTextGroupName);

			if (okListener != null){
				okButton.setOnClickListener(okListener);
			}
			if (cancelListener != null){
				cancelButton.setOnClickListener(cancelListener);
			}
			
			return v;
		}
		
		public SendMessageActivity.ChangeGroupNameDialog setOkListener(View.OnClickListener l){
			this.okListener = l;
			return this;
		}
	}

	View optionsLayout;

	@Override
	public void onBackPressed(){
		if(emoPad.getVisibility()==View.VISIBLE) {
			emoPad.setVisibility(View.GONE);
		}else if(optionsLayout.getVisibility()==View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
		}else {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.ims_message);
		// The soft keyboard stays hidden when the chat opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		handler = new Handler();
		database = DialerDatabase.getInstance(this);

		groupId = getIntent().getStringExtra("groupid");
		groupName = getIntent().getStringExtra("groupname");
		// A missing or empty name falls back to "Group".
		if (groupName == null || groupName.length() == 0)
			groupName = "Group";

		currentNumber = getIntent().getStringExtra("number");
		currentNumber = database.resolveNumber(currentNumber);
		
		// Set by the add-member path in onActivityResult when a one-to-one chat becomes a group.
		boolean createGroup = getIntent().getBooleanExtra("create_group", false);

		// dp values become pixels. At density 2.0 this gives popupOffsetY = -80, popupOffsetX =
		// -380 and meOffsetX = 10.
		popupOffsetY = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics());
        popupOffsetX = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
				getResources().getDisplayMetrics());
		meOffsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				getResources().getDisplayMetrics());

		messageOptionsPopup = new MessageOptionsPopup(this);
		// Closing the popup calls onDismiss here, which may start the contact picker.
		messageOptionsPopup.setOnDismissListener(this);
		contactNames = new HashMap<>();
		
		currentNumber = getIntent().getStringExtra("number");
		
		// With no "number" extra, the chat is a group built from "selectednumbers", and each
		// member is resolved through the database.
		if (currentNumber == null) {
			String[] groupNumbers;
			if ((groupNumbers = getIntent().getStringArrayExtra("selectednumbers")) != null) {
				isGroup = true;
				this.groupNumbers = new String[groupNumbers.length];
				Log.d("MobileDialer","Group members ");
				for (int i = 0; i < groupNumbers.length; i++) {
					this.groupNumbers[i] = database.resolveNumber(groupNumbers[i]);
					Log.d("MobileDialer",""+this.groupNumbers[i]);
				}
			}
		} else {
			isGroup = false;
			currentNumber = database.resolveNumber(currentNumber);
		}
		
		showOptionsLayout = (LinearLayout)findViewById(R.id.show_options_layout);		
		showOptionsLayout.setVisibility(View.GONE);
		findViewById(R.id.emo_pad).setVisibility(View.GONE);
		messageInput = (EditText)findViewById(R.id.message_out);
		messageInput.setOnEditorActionListener(new EditorSendActionListener(this));
		messageList = (ListView)findViewById(R.id.message_list);
		messageList.requestFocus();
		// The adapter starts without a cursor. initLoader fills it through onLoadFinished, and id
		// 0 is the loader that restartLoader reruns when paging.
		messageAdapter = new MessageCursorAdapter(null);
		messageList.setAdapter(messageAdapter);
		getSupportLoaderManager().initLoader(0, null, this);
		
		sendButton = (ImageButton)findViewById(R.id.button_send);
		sendButton.setOnClickListener(new SendClickListener(this));

		emoPad = (GridView)findViewById(R.id.emo_pad);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float iconSize = 50;
		float density = getResources().getDisplayMetrics().density;
		int padWidth = size.x;
		// Columns are the screen width divided by 50dp in pixels. A 1080 px wide screen at density
		// 3 gives 1080 / 150 = 7.2, so 7 columns.
		int cnt = (int)(padWidth/(iconSize*density));
		emoPad.setNumColumns(cnt);
		emoPad.setAdapter(new EmoticonAdapter(SmileyParser.smileyList));
		emoticonButton = (ImageButton)findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new ToggleVisibilityListener(this));

		stateIcon = (ImageView)findViewById(R.id.state);
		nameView = (TextView)findViewById(R.id.name);
		numberView = (TextView)findViewById(R.id.number);
		if(isGroup){
			stateIcon.setVisibility(View.GONE);
		}
		
		// A first icon from hasPresence. The getPresenceState check below replaces it only for
		// codes 1 to 4.
		int status = database.hasPresence(currentNumber);
		
		if(status==1)
			stateIcon.setImageResource(android.R.drawable.presence_online);
		else
			stateIcon.setImageResource(android.R.drawable.presence_offline);
		
		// A known contact shows the name with the number below it. Otherwise the number is shown
		// with "unknown" below.
		if (!isGroup) {
			String contactName = ContactUtils.getContactName(this, currentNumber);
			if (contactName == null || contactName.equals("")) {
				nameView.setText( currentNumber);
				numberView.setText(R.string.unknown);
				contactNames.put(currentNumber, currentNumber);
			} else {
				nameView.setText(contactName);
				numberView.setText(currentNumber);
				contactNames.put(currentNumber, contactName);
			}
	
		}else{
			refreshGroupMembers();
			// A group still being created has no id, so input stays disabled until the
			// group_created broadcast re-enables it.
			if (groupId == null) {
				nameView.setText(groupName);
				messageInput.setEnabled(false);
				messageInput.setHint("Please wait...");
			} else {
				groupName = DialerDatabase.getInstance(this).getGroupName(groupId);
				nameView.setText(groupName);
			}
			
		}
		
		status = database.getPresenceState(currentNumber);
		
		if(status==1) {
			stateIcon.setImageResource(android.R.drawable.presence_online);
		}else if(status==4) {
			stateIcon.setImageResource(android.R.drawable.presence_offline);
		}else if(status==2) {
			stateIcon.setImageResource(android.R.drawable.presence_busy);
		}else if(status==3) {
			stateIcon.setImageResource(android.R.drawable.presence_away);
		}

		contactInfoBar = (LinearLayout)findViewById(R.id.contact_info_bar);
		contactInfoBar.setOnClickListener(new ShowMembersClickListener(this));

		avatarView = (ImageView)findViewById(R.id.imageViewMenu);
		avatarView.setOnClickListener(new CloseClickListener(this));
		optionsLayout = findViewById(R.id.include_options_layout);
		TextView addPeopleView = (TextView)findViewById(R.id.textViewAddPeople);
		TextView removePeopleView = (TextView)findViewById(R.id.textViewRemovePeople);
		TextView leaveGroupView = (TextView)findViewById(R.id.textViewLeaveChat);
		TextView changeGroupNameView = (TextView)findViewById(R.id.textViewChangeGroupName);
		if(!isGroup){
			leaveGroupView.setVisibility(View.GONE);
			removePeopleView.setVisibility(View.GONE);
			changeGroupNameView.setVisibility(View.GONE);
		}
		if(groupId!=null) {
			// A database answer of 1 makes the user admin, and a separate answer of 1 allows
			// sending. Any other value turns each flag off.
			isAdmin = DialerDatabase.getInstance(this).getGroupCreator(groupId)==1?true:false;
			canSend = DialerDatabase.getInstance(this).getGroupMemberCount(groupId)==1?true:false;
		}
		// Hidden here when sending is not allowed. showSending restores both views on a
		// group_joined broadcast.
		if(!canSend){
			avatarView.setVisibility(View.GONE);
			findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
		}
		if(!isAdmin) {
			removePeopleView.setVisibility(View.GONE);
		}
		optionsLayout = findViewById(R.id.include_options_layout);
		addPeopleView.setOnClickListener(new PickContactsClickListener(this));
		removePeopleView.setOnClickListener(new PickGroupMembersClickListener(this));
		leaveGroupView.setOnClickListener(new LeaveGroupClickListener(this));
		changeGroupNameView.setOnClickListener(new ChangeGroupNameClickListener(this));
		// The "compose" extra pre-fills the input, for example with text copied from another chat.
		if(getIntent().hasExtra("compose")){
			composeText = getIntent().getStringExtra("compose");
			messageInput.setText(composeText);
		}
		// Unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

		// Sent on the same action this activity listens to. Its own receiver finds none of its
		// keys and ignores it.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra("changestatus", true);				
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

 		String infobarText = ITelMobileDialerGUI.balance;
		handler.post(new InfoTextUpdater(this, infobarText));

		int icon = SIPProvider.registered ? R.drawable.active
				: R.drawable.inactive;

		// Balance text and the registration icon are applied through handler posts.
		handler.post(new RegistrationIconUpdater(this, icon));

		avatarSize = DeviceUtils.dpToPx(30, this);
		
		// Posted with a 100 ms delay. Members are joined with ";", and the reply group_created
		// supplies groupId.
		if(createGroup) {
			handler.postDelayed(new Runnable(){
				public void run(){
					sendDialerCommand("creategroup", DeviceUtils.join(";", groupNumbers), groupName);
				}
			}, 100);
		}

		updatedImages = new HashSet<>();
	}

	protected void onDestroy()
	{
		// Stops the receiver and clears the shared currentNumber once this chat is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		currentNumber = "";
		super.onDestroy();
	}

	public void onDismiss() {
		// The flag is cleared before the picker starts, so one request opens one picker. The
		// result returns as request code 100.
		if(pendingContactPick)
		{
			pendingContactPick = false;
			startActivityForResult(new Intent( "android.intent.action.PICK" , ContactsContract.Contacts.CONTENT_URI), 100);
		}
	}

	protected void onPause()
	{
		super.onPause();
		resumed = false;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		toggleOptions();
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onResume()
	{
		resumed = true;
		super.onResume();
		
		showOptionsLayout.setVisibility(View.GONE);
	}
	
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	}

	/**
	 * Returns the view's bounds in screen coordinates, or null if getLocationOnScreen throws a
	 * NullPointerException. A view at (20, 300) sized 200x80 gives (20, 300, 220, 380).
	 */
	public Rect getScreenRect(View view) {

		int[] location = new int[2];
		try {
			view.getLocationOnScreen(location);
		} catch (NullPointerException npe) {
			return null;
		}

		Rect rect = new Rect();

		rect.left = location[0];
		rect.top = location[1];

		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
		return rect;
	}

	/**
	 * Views of one list row, kept in the row's tag. bindView shows only one of the received bubble
	 * (he), the sent bubble (me) or the system text, plus an optional date header.
	 */
	static class MessageViewHolder {
		LinearLayout timeHeader;
		RelativeLayout he;
		RelativeLayout me;
		TextView timeHeaderText;
		TextView messageHe;
		TextView timeHe;
		TextView messageMe;
		TextView timeMe;
		ImageView deliveryStatus;
		ImageView contactImageMe;
		ImageView contactImageHe;
		TextView systemMessage;
		TextView contactNameHe;
	}

	/**
	 * The constructor ignores its argument and starts with no cursor. imageCache is keyed by
	 * number, with "ownimage" for the user's own picture, and stores null to record that no
	 * picture exists.
	 */
	private class MessageCursorAdapter extends CursorAdapter{

		/**
		 * Day-level format, used both to compare neighbouring rows and as the header label.
		 */
		DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
		private HashMap<String, Bitmap> imageCache;
		private Bitmap defaultImage;

		public MessageCursorAdapter(Cursor c) {
			super(SendMessageActivity.this, null, false);
			this.imageCache = new HashMap<String, Bitmap>();
			this.defaultImage = BitmapFactory.decodeResource(SendMessageActivity.this.getResources(),
					R.drawable.pic_phonebook_no_image);
		}

		/**
		 * Uses the cached bitmap unless forceShow is set, otherwise loads and caches a fresh one.
		 * A null result shows defaultImage and is cached as null so it is not looked up again.
		 */
		private void loadContactImage(String contactNumber, MessageViewHolder holder, Context applicationContext, boolean forceShow) {
			if (imageCache.containsKey(contactNumber) && !forceShow) {
				Bitmap image = imageCache.get(contactNumber);
				if (image != null) {
					holder.contactImageHe.setImageBitmap(image);
				} else {
					holder.contactImageHe.setImageBitmap(defaultImage);
				}
			} else {
				Bitmap image = ProfilePicHelper.loadProfileBitmap(applicationContext, contactNumber, avatarSize, avatarSize);
				if (image == null) {
					imageCache.put(contactNumber, null);
					holder.contactImageHe.setImageBitmap(defaultImage);
				} else {
					Log.d("MobileDialer", "bitmap he width " + image.getWidth() + " height " + image.getHeight());
					imageCache.put(contactNumber, image);
					holder.contactImageHe.setImageBitmap(image);
				}
			}
		}

		@Override
		public void bindView(View view, final Context applicationContext, Cursor cursor) {
			final MessageViewHolder holder = (MessageViewHolder) view.getTag();

			final String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
			cursor.getLong(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final Long time = cursor.getLong((cursor.getColumnIndex("date")));
			short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
			int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
			// Peeks at the previous row's date, then moves back, because every later read depends
			// on the cursor position.
			int position = cursor.getPosition();
			String dateCurrent = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			String datePrevious = "";
			if(cursor.moveToPosition(position-1))
				datePrevious = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			cursor.moveToPosition(position);
			
			// A header appears on the first row, which has no previous date, and wherever the day
			// differs from the previous row. Consecutive rows from the same day show it only once.
			boolean day = (!datePrevious.equalsIgnoreCase(""))?(!dateCurrent.equalsIgnoreCase(datePrevious)):true;
			if(day) {
				String today = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
				if(today.equals(dateFormat.format(new Date()))){
					today = getString(R.string.today);
				}else if(today.equals(dateFormat.format(new Date(System.currentTimeMillis()-24*60*60*1000)))) {
					today = getString(R.string.yesterday);
				}	
				holder.timeHeader.setVisibility(View.VISIBLE);
				holder.timeHeaderText.setText(today);
			} else{
				holder.timeHeader.setVisibility(View.GONE);
			}

			// 1: received, 0: sent, 2: system message
			if (messageType == 1) {
				holder.me.setVisibility(View.GONE);
				holder.he.setVisibility(View.VISIBLE);
				holder.systemMessage.setVisibility(View.GONE);

				holder.messageHe.setText(SmileyParser.addSmileys(applicationContext, message));
				holder.timeHe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));
				// The sender's name is looked up once and then served from contactNames.
				String number_name = contactNames.get(number);
				if(number_name==null){
					String contactName = ContactUtils.getContactName(SendMessageActivity.this, number);
					if (contactName == null || contactName.equals("")) {
						contactNames.put(number, number);
					} else {
						contactNames.put(number, contactName);
					}
				}
				holder.contactNameHe.setText(contactNames.get(number));
			} else if (messageType == 0) {
				holder.he.setVisibility(View.GONE);
				holder.me.setVisibility(View.VISIBLE);
				holder.systemMessage.setVisibility(View.GONE);
				
				holder.messageMe.setText(SmileyParser.addSmileys(applicationContext, message));
				holder.timeMe.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));

				// Codes 404, 200, 100 and -1 each select their own delivery icon.
				if(deliveryStatus==404)
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
				else if(deliveryStatus==200)
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
				else if(deliveryStatus==100)
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
				else if(deliveryStatus==-1)
					holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
			} else if (messageType == 2) {
				holder.me.setVisibility(View.GONE);
				holder.he.setVisibility(View.GONE);
				holder.systemMessage.setVisibility(View.VISIBLE);
				holder.systemMessage.setText(message);
			}
			
			// Binding the top row while more may exist asks for one more page. The loader then
			// fetches pageNumber * 50 rows, so page 2 fetches 100.
			if (cursor.getPosition()==0 && !allLoaded)
		        {
		            pageNumber++;
		            loadingMore=true;
		            getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
		        }
			
			if (messageType == 1) {
				// An avatar marked as updated is reloaded past the cache once, then unmarked.
				if (updatedImages.contains(number)) {
					loadContactImage(number, holder, applicationContext, true);
					updatedImages.remove(number);
				} else {
					loadContactImage(number, holder, applicationContext, false);
				}
			} else if (messageType == 0) {
				// The user's own picture is tried first from the stored profile file, then from
				// the owner contact photo. If neither gives a picture, defaultImage is shown and
				// null is cached under "ownimage".
				if (imageCache.containsKey("ownimage")) {
					Bitmap image = imageCache.get("ownimage");
					if (image != null) {
						holder.contactImageMe.setImageBitmap(image);
					} else {
						holder.contactImageMe.setImageBitmap(defaultImage);
					}
				} else {
					int width = avatarSize;
					int height = avatarSize;
					Bitmap bitmap = null;

					File profilePicFile = ProfilePicHelper.getProfilePicFile(applicationContext, null);
					Bitmap scaledImage;
					if (profilePicFile.exists()
							&& (scaledImage = ProfilePicHelper.decodeSampledBitmap(profilePicFile.getAbsolutePath(), width, height)) != null) {
						bitmap = ProfilePicHelper.scaleBitmap(scaledImage, width, height);
					} else {
						Uri roundImageUri = ContactUtils.getOwnerPhotoUri(applicationContext);
						if (roundImageUri == null) {
							bitmap = null;
						} else {
							Bitmap roundImage;
							try {
								roundImage = BitmapFactory.decodeStream(applicationContext.getContentResolver()
										.openInputStream(roundImageUri));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								roundImage = null;
							}
							roundImage = ProfilePicHelper.scaleBitmap(roundImage, width, height);
							roundImage = ProfilePicHelper.scaleBitmap(roundImage, width, height);
							bitmap = roundImage;
						}
					}
					if (bitmap != null) {
						Log.d("MobileDialer", "bitmap me width " + bitmap.getWidth() + " height " + bitmap.getHeight());
						holder.contactImageMe.setImageBitmap(bitmap);
						imageCache.put("ownimage", bitmap);
					} else {
						holder.contactImageMe.setImageBitmap(defaultImage);
						imageCache.put("ownimage", null);
					}
				}
			}
			
			View.OnLongClickListener bubbleLongClickListener = new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// The popup is placed from the received bubble's right edge plus popupOffsetX
					// and its top plus popupOffsetY, with the top clamped to minTop. Returning
					// false leaves the long click unconsumed.
					bubbleRectHe = getScreenRect(holder.he);
					if (bubbleRectHe.top < minTop)
						bubbleRectHe.top = minTop;
					messageOptionsPopup.showAtLocation(holder.messageHe, Gravity.NO_GRAVITY, bubbleRectHe.right + popupOffsetX,
							bubbleRectHe.top + popupOffsetY);
					copiedText = message;
					// Stores the chat's currentNumber, not the row's sender number.
					selectedNumber = currentNumber;
					selectedDate = time;
					return false;
				}
			};

			holder.he.setOnLongClickListener(bubbleLongClickListener);
			
			bubbleLongClickListener = new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Sent bubbles anchor the popup at their left edge plus meOffsetX.
					bubbleRectMe = getScreenRect(holder.me);
					if (bubbleRectMe.top < minTop)
						bubbleRectMe.top = minTop;
					
					messageOptionsPopup.showAtLocation(holder.messageMe, Gravity.NO_GRAVITY, bubbleRectMe.left + meOffsetX,
							bubbleRectMe.top + popupOffsetY);
					copiedText = message;
					selectedNumber = currentNumber;
					selectedDate = time;
					return false;
				}
			};

			holder.me.setOnLongClickListener(bubbleLongClickListener);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.ims_message_row, null);
			MessageViewHolder holder = new MessageViewHolder();
			holder.he = (RelativeLayout)view.findViewById(R.id.he);
			holder.me = (RelativeLayout)view.findViewById(R.id.me);
			holder.timeHeader = (LinearLayout)view.findViewById(R.id.time_header);
			holder.timeHeaderText = (TextView)view.findViewById(R.id.time_header_text);
			holder.messageHe = (TextView)view.findViewById(R.id.message_he);
			holder.timeHe = (TextView)view.findViewById(R.id.time_he);
			holder.messageMe = (TextView)view.findViewById(R.id.message_me);
			holder.timeMe = (TextView)view.findViewById(R.id.time_me);
			holder.deliveryStatus = (ImageView)view.findViewById(R.id.delivery_status);
			holder.contactImageMe = (ImageView)view.findViewById(R.id.contact_image_me);
			holder.contactImageHe = (ImageView)view.findViewById(R.id.contact_image_he);
			holder.systemMessage = (TextView)view.findViewById(R.id.system_message_text_view);
			holder.contactNameHe = (TextView)view.findViewById(R.id.contact_name_he);
			view.setTag(holder);
			return view;
		}
		
	}
	
	/**
	 * Grid adapter over the emoticon list. Tapping a cell appends that emoticon's code to the
	 * input.
	 */
	public class EmoticonAdapter extends BaseAdapter {
		private ArrayList<Emoticon> emoticons;

		public EmoticonAdapter(ArrayList<Emoticon> emoticons) {
			this.emoticons = emoticons;
		}

		@Override
		public int getCount() {
			return emoticons.size();
		}

		@Override
		public Object getItem(int position) {
			return emoticons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final EmoticonViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.emoticons_layout, null);
				holder = new EmoticonViewHolder();
				holder.shortcutText = (TextView) view.findViewById(R.id.emo_shortcut);
				holder.iconImage = (ImageView) view.findViewById(R.id.emo_icon);
				view.setTag(holder);
			} else {
				holder = (EmoticonViewHolder) view.getTag();
			}
			final Emoticon emoticon = emoticons.get(position);
			// The emoticon's id is the key into smileysById.
			holder.iconImage.setImageResource(emoticon.drawableId);
			holder.shortcutText.setText(emoticon.code);
			// The click listener is set on every getView call because recycled cells change
			// position.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertEmoticon(emoticon.id);
				}
			});
			return view;
		}
	}

	private static class EmoticonViewHolder {
		TextView shortcutText;
		ImageView iconImage;
	}

	/**
	 * Appends the emoticon's code to the end of the input and moves the caret to the end.
	 */
	public void insertEmoticon(int index){
		Emoticon emoticon = SmileyParser.smileysById.get(index);
		messageInput.setText(messageInput.getText() + emoticon.code);
		messageInput.setSelection(messageInput.length());
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Handles only the first matching key. Status codes 1 to 4 set the presence icon, and
			// group events apply only when their id equals groupId.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// -1 is the default for a missing key, meaning the bundle carries no status.
				int statusCode = bundle.getInt("status_changed", -1);
				if (statusCode != -1) {
					if (statusCode == 1)
						stateIcon.setImageResource(
								android.R.drawable.presence_online);
					else if (statusCode == 4)
						stateIcon.setImageResource(
								android.R.drawable.presence_offline);
					else if (statusCode == 2)
						stateIcon.setImageResource(
								android.R.drawable.presence_busy);
					else if (statusCode == 3) {
						stateIcon.setImageResource(
								android.R.drawable.presence_away);
					}
				}
				else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					String balance = bundle.getString(
							"com.elvalio.itelmobiledialer.message.update_balance");
					updateBalance(balance);
				}
				else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					boolean b = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
					updateRegistrationIcon(b);
				} else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
					// Only the first creation result is taken, while this group chat still has no
					// id.
					if(isGroup && groupId==null) {
						groupId = bundle.getString("com.elvalio.itelmobiledialer.message.group_created");
						messageInput.setEnabled(true);
						messageInput.setHint("Enter your text");
					}
				} else if(bundle.containsKey("update_group_name")) {
					String group = bundle.getString("update_group_name");
					if(group.equals(groupId)){
						groupName = database.getGroupName(groupId);
						nameView.setText(groupName);
					}
				} else if(bundle.containsKey("update_group_members")) {
					String group = bundle.getString("update_group_members");
					if(group.equals(groupId)){
						groupNumbers = database.getGroupNumbers(groupId);
						refreshGroupMembers();
					}
				} else if(bundle.containsKey("update_group_info")) { 
					String group = bundle.getString("update_group_info");
					if(group.equals(groupId)){
						groupNumbers = database.getGroupNumbers(groupId);
						refreshGroupMembers();
						groupName = database.getGroupName(groupId);
						nameView.setText(groupName);
					}
				} else if(bundle.containsKey("group_left")) {
					String group = bundle.getString("group_left");
					// Leaving this group closes the chat and shows a toast.
					if(group.equals(groupId)){
						finish();
						Toast.makeText(SendMessageActivity.this, "you have been kicked", 2000).show();
					}
				} else if(bundle.containsKey("group_joined")) {
					String group = bundle.getString("group_joined");
					if(group.equals(groupId)){
						showSending(SendMessageActivity.this);
					}
				} else if(bundle.containsKey("image_updated")){
					// Marks the number so its next bind reloads the avatar, then redraws the list.
					String number = bundle.getString("image_updated");
					updatedImages.add(number);
					messageAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * changeCursor swaps in the new rows. Fewer than 50 rows ends paging. Page 1 with 30 rows sets
	 * allLoaded, while 120 rows keeps loadedCount at 50 and allows more pages.
	 */
	public void onMessagesLoaded(Cursor messages) {
		if (messages != null) {
			messageAdapter.changeCursor(messages);
			if (cursorCount < 50)
	        {
	            loadedCount = cursorCount;
	            allLoaded = true;
	        }
	        else
	        {
	            loadedCount = 50;
	            allLoaded = false;
	        }
			Log.d("Position", "" + loadedCount);
			// These branches run only after a page-back request. If a message was just sent, the
			// list scrolls to the end. If the page number rose and the row count grew, the
			// list keeps the reader's place. If the page number rose but the count stayed the
			// same, nothing older exists, so paging stops.
			if (loadingMore) {
				if (messageSent) {
					messageList.post(new ScrollToEndRunnable(this));
					previousCount = messages.getCount();
				} else if (pageNumber != lastPageNumber && cursorCount != previousCount) {
					messageList.post(new ScrollToLastRunnable(this));
					previousCount=messages.getCount();
				} else if (pageNumber != lastPageNumber && cursorCount == previousCount) {
					allLoaded = true;
					messageList.post(new ScrollToTopRunnable(this));
				} else if (pageNumber == lastPageNumber && cursorCount == lastPageNumber) {
					allLoaded = true;
				}
			}
			// Clearing the flag and recording the page number makes the next load compare against
			// this one.
			messageSent = false;
			lastPageNumber=pageNumber;
		}
	}

	public void updateBalance(String s) {
		// The balance text is applied through a handler post.
		handler.post(new InfoTextUpdater(this, s));
	}

	public void updateRegistrationIcon(boolean registered) {
		int icon = registered ? R.drawable.active
				: R.drawable.inactive;

		handler.post(new RegistrationIconUpdater(this, icon));
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onMessagesLoaded(data);		
	}

	/**
	 * The loader reads group messages once groupId is known, otherwise the peer's messages,
	 * limited to pageNumber * 50 rows. cursorCount is set here, before delivery, for
	 * onMessagesLoaded.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoaderBase(this) {
			public Cursor loadInBackground() {
				Cursor mCursor = null;
			    try
			    {
					if (isGroup && groupId != null)
					{
						mCursor = database.getGroupMessages(groupId, pageNumber * 50);
					}
					else
					{
						mCursor = database.getMessagesForNumber(currentNumber, pageNumber * 50);
					}
			    } catch (SQLException e)
			    {
			        // An SQLException leaves the cursor null, and onMessagesLoaded ignores a null
			        // cursor.
			        e.printStackTrace();
			    }
			    if (mCursor != null) {
					cursorCount = mCursor.getCount();
					// The cursor is registered with DialerDatabase.messagesUri through
					// watchCursor.
					watchCursor(mCursor, DialerDatabase.messagesUri);
			    }
			    return mCursor;
			}
		};
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader is reset.
		messageAdapter.changeCursor(null);
	}

}
