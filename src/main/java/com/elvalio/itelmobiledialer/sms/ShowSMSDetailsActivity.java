/*
 * Shows the SMS thread for one number and lets the user reply, add emoticons and delete messages.
 * onCreate takes the number from the launching intent's "number" extra, resolves it through
 * DialerDatabase, and starts loader 0, whose background query feeds SmsCursorAdapter through
 * updateMessages. Loading and binding drive each other: binding row 0 restarts the loader until
 * two loads report the same count, while bindView saves the scroll offset that updateMessages
 * restores. Replies leave as a local broadcast instead of being sent here. The static
 * currentNumber and hasNewMessage fields can be read and set from outside any instance.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;
import java.util.Date;

public class ShowSMSDetailsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * When true at the next updateMessages, the scroll goes to messageCount even for threads over
	 * 20 messages; every load resets it to false.
	 */
	public static boolean hasNewMessage = false;
	private TextView contactNameView;
	private ImageView contactImageView;
	private TextView contactNumberView;
	private Button deleteThreadButton;
	DialerDatabase smsDatabase;
	/**
	 * Resolved number used for loading and deleting; because it is static, each onCreate with
	 * extras overwrites it for every instance.
	 */
	public static String currentNumber = "";
	private SmsCursorAdapter messageAdapter;
	/**
	 * Row count of the latest query, written in loadInBackground on the loader's thread and read
	 * by updateMessages.
	 */
	private int messageCount = 0;
	/**
	 * Scroll position recorded by every bindView call and reapplied by updateMessages after a
	 * cursor swap.
	 */
	private int savedFirstVisible = 0;
	private int savedTopOffset = 0;
	/**
	 * Row count from the last load whose size changed; updateMessages compares against it to
	 * choose between scrolling and marking the list complete.
	 */
	private int lastMessageCount = 0;
	ListView messageList = null;
	/**
	 * Set to true once a load returns the same count as the one before. That stops the first-row
	 * bind in bindView from reloading again.
	 */
	private boolean isListAtEnd = false;
	private ImageButton emoticonButton = null;
	/**
	 * Mirrors emoPad visibility; the button and back paths that hide the pad also clear it so the
	 * emoticon button keeps toggling correctly.
	 */
	private boolean emoticonPadVisible = false;
	private GridView emoPad = null;
    private EditText messageInput = null;

	private Handler handler = null;

	/**
	 * Registered for the dialpad filter in onCreate and unregistered in onDestroy, so both calls
	 * must stay paired.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_show_details_layout_inaani);
		// Created on the thread running onCreate, so the runnables posted below run on that
		// thread's loop after onCreate returns.
		handler = new Handler();
		smsDatabase = DialerDatabase.getInstance(this);

		contactNameView = findViewById(R.id.contact_name);
		contactImageView = findViewById(R.id.contact_image);
		contactNumberView = findViewById(R.id.contact_number);

		deleteThreadButton = (Button) findViewById(R.id.delete_sms_thread);
        messageInput = findViewById(R.id.sms_message_text);
		// Any editor action hides the emoticon pad; returning false lets the keyboard action keep
		// its default handling.
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				findViewById(R.id.emo_pad).setVisibility(View.GONE);
				return false;
			}
		});

		emoPad = findViewById(R.id.emo_pad);
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int screenWidth = point.x;
		float logicalDensity = this.getResources().getDisplayMetrics().density;
		// one emoticon column per 50dp of screen width
		int columns = (int) (screenWidth / (logicalDensity * 50.0f));
		// Example: 1080 px wide at density 3.0 gives 1080 / 150 = 7.2, cast down to 7 columns.
		emoPad.setNumColumns(columns);

		emoPad.setAdapter(new EmoticonAdapter(SmileyParser.smileyList));

		emoticonButton = findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (emoticonPadVisible)
				{
					emoticonPadVisible = false;
					emoPad.setVisibility(View.GONE);
				}
				else
				{
					emoticonPadVisible = true;
					emoPad.setVisibility(View.VISIBLE);
				}
			}
		});

		Bundle bundle = getIntent().getExtras();

		// Without extras currentNumber keeps whatever value it already held and the header views
		// keep their layout contents.
		if(bundle != null)
		{
			currentNumber = bundle.getString("number");
			currentNumber = smsDatabase.resolveNumber(currentNumber);
			// The header uses the raw extra while queries use the resolved form; the displayed
			// number is also what onClick sends replies to.
			contactNameView.setText(
					ContactUtils.getContactName(ShowSMSDetailsActivity.this, bundle.getString("number")));
			contactImageView.setImageURI(
					ContactUtils.getContactPhotoUri(ShowSMSDetailsActivity.this, bundle.getString("number")));
			contactNumberView.setText(bundle.getString("number"));
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		messageList = findViewById(R.id.sms_list);

		// Starts with no cursor; rows appear once onLoadFinished swaps one in.
		messageAdapter = new SmsCursorAdapter(null);

		messageList.setAdapter(messageAdapter);
		// Long-pressing a message row opens the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(messageList);

		// Id 0 and this activity are passed again when the first row is bound in bindView.
		getSupportLoaderManager().initLoader(0, null, this);

		deleteThreadButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Removes every log row stored under currentNumber, then closes the screen.
				DialerDatabase.getInstance(getApplicationContext()).deleteSmsLogByNumber(currentNumber);
				finish();
			}
		});

		handler.post(new SetInfoTextRunnable(this, ITelMobileDialerGUI.balance));

		// Read once here, so this icon and the balance text reflect the state at creation only.
		int icon = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
		handler.post(new SetRegistrationStatusRunnable(this, icon));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemID = menuItem.getItemId();
		switch(itemID)
		{
			case R.id.delete_item:
				// For a CursorAdapter the menu info id is the row's _id value, which is passed to
				// the delete call as a string.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
				if(info != null)
				{
					Toast.makeText(this, "item " + info.id, Toast.LENGTH_SHORT).show();
					DialerDatabase.getInstance(this).deleteSmsLogByIds("" + info.id);

				}
				break;
			default:
				// Items other than delete fall through to the default handling.
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open emoticon pad; only a second press leaves the screen.
		if (emoPad.getVisibility() == View.VISIBLE) {
			emoticonPadVisible = false;
			emoPad.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	}

	/**
	 * Hides the pad, then broadcasts the typed text with a "sendsms" marker, a one-element "to1"
	 * array holding the displayed number and the "compose" body; the input is cleared after the
	 * broadcast whether or not anything handles it.
	 */
	public void onClick(View view)
	{
		emoticonPadVisible = false;
		emoPad.setVisibility(View.GONE);

		Intent smsIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		smsIntent.putExtra("sendsms", "");
		String[] contactNumber = { contactNumberView.getText().toString() };
		smsIntent.putExtra("to1", contactNumber);
		smsIntent.putExtra("compose", messageInput.getText().toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(smsIntent);

		messageInput.setText("");
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor)
	{
		updateMessages(cursor);
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader)
	{
		// Drops the cursor so the adapter no longer reads from one the loader is releasing.
		messageAdapter.swapCursor(null);
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new CursorLoaderBase(this)
		{

			@Override
			public Object loadInBackground()
			{
				Cursor cursor = null;
				try
				{
					// A SQLException is printed and null is returned, which onLoadFinished passes
					// on to updateMessages.
					cursor = smsDatabase.getSmsLogForNumber(currentNumber);
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}

				if(cursor != null)
				{
					// Set before the cursor is delivered, so updateMessages sees the count of the
					// cursor it receives.
					messageCount = cursor.getCount();
					watchCursor(cursor, DialerDatabase.smsLogUri);
				}
				return cursor;
			}

		};
	}

	private class SmsCursorAdapter extends CursorAdapter
	{

		public SmsCursorAdapter(Cursor c)
		{
			// Passing true as autoRequery makes CursorAdapter requery its cursor when the content
			// changes; the list starts with no cursor.
			super(ShowSMSDetailsActivity.this, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The holder was attached in newView, so recycled rows skip the view lookups.
			MessageViewHolder holder = (MessageViewHolder) view.getTag();

			// Every bind records the list's first visible row and its pixel offset, so the last
			// bind before a load decides the restored position.
			savedFirstVisible = messageList.getFirstVisiblePosition();
			View v = messageList.getChildAt(0);
			savedTopOffset = (v == null) ? 0 : v.getTop();

			String message = cursor.getString(cursor.getColumnIndex("content"));
			Long date = cursor.getLong(cursor.getColumnIndex("date"));
			short status = cursor.getShort(cursor.getColumnIndex("type"));

			holder.contentView.setText(SmileyParser.addSmileys(context, message));
			holder.timeView.setText((new Date(date)).toLocaleString());

			// Value 2 in the type column shows pending, 1 shows failed, and anything else shows
			// sent.
			if(status == 2)
			{
				holder.statusIcon.setImageResource(R.drawable.ims_sending_pending);
			}
			else if(status == 1)
			{
				holder.statusIcon.setImageResource(R.drawable.ims_sending_failed);
			}
			else
			{
				holder.statusIcon.setImageResource(R.drawable.ims_sending_success);
			}

			// binding the first row restarts the loader unless the list was already complete
			if((cursor.getPosition() == 0) && (!isListAtEnd))
			{
				// Trace: a first load of 30 rows differs from lastMessageCount 0, so isListAtEnd
				// is false and binding row 0 reloads; the reload again has 30, isListAtEnd becomes
				// true and later binds stop restarting.
				getSupportLoaderManager().restartLoader(0, null, ShowSMSDetailsActivity.this);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row_inaani, null);

			MessageViewHolder holder = new MessageViewHolder();
			holder.contentLayout = view.findViewById(R.id.sms_content);
			holder.contentView = view.findViewById(R.id.content_text);
			holder.timeView = view.findViewById(R.id.pcl_time);
			holder.statusIcon = view.findViewById(R.id.pcl_type);

			// Returns false, so the long click is not consumed here.
			holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View view)
				{
					return false;
				}
			});
			view.setTag(holder);
			return view;
		}

	}

	public void updateMessages(Cursor cursor)
	{
		messageAdapter.swapCursor(cursor);
		// Restores the first visible row and offset saved by bindView so swapping the cursor does
		// not jump the list.
		messageList.setSelectionFromTop(savedFirstVisible, savedTopOffset);
		Log.d("New Message", "" + hasNewMessage);

		// Example: 50 messages with no new message scroll to row 20; 50 messages with a new
		// message scroll to 50, and 12 messages scroll to 12.
		if((messageCount > 20) && (hasNewMessage == false))
		{
			scrollPosition = 20;
		} else {
			scrollPosition = messageCount;
		}
		hasNewMessage = false;
		Log.d("Position", "" + scrollPosition);

		// A changed count posts the scroll and reopens reloading; an unchanged one marks the list
		// complete so bindView stops restarting the loader.
		if(messageCount != lastMessageCount)
		{
			messageList.post(new ScrollToPositionRunnable(this));
			lastMessageCount = cursor.getCount();
			isListAtEnd = false;
		}
		else
		{
			isListAtEnd = true;
		}

	}

	/**
	 * Built once per row in newView and kept as the row view's tag.
	 */
	static class MessageViewHolder
	{
		LinearLayout contentLayout;
		TextView contentView, timeView;
		ImageView statusIcon;
	}

	/**
	 * Target row read by ScrollToPositionRunnable after each count change.
	 */
	int scrollPosition = 0;

	public void appendEmoticon(int index)
	{
		// Looks up by id in smileysById, so callers pass the emoticon's id and not the grid
		// position. The code is appended at the end of the text.
		Emoticon emoObject = SmileyParser.smileysById.get(index);

		// setTextKeepState keeps the current selection instead of resetting the caret as setText
		// does.
		messageInput.setTextKeepState(messageInput.getText() + emoObject.code);

	}

	/**
	 * Backs the emoticon grid with the list passed in, held by reference; item ids are grid
	 * positions while clicks pass each Emoticon's own id.
	 */
	public class EmoticonAdapter extends BaseAdapter
	{
		private ArrayList<Emoticon> emoticons;

		public EmoticonAdapter(ArrayList<Emoticon> smileyList)
		{
			emoticons = smileyList;
		}

		@Override
		public int getCount()
		{
			return emoticons.size();
		}

		@Override
		public Object getItem(int position)
		{
			return emoticons.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			EmoticonViewHolder holder;
			// A null convertView gets a new cell and holder; a recycled one reuses the holder in
			// its tag.
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
				holder = new EmoticonViewHolder();
				holder.shortcutView = convertView.findViewById(R.id.emo_shortcut);
				holder.iconView = convertView.findViewById(R.id.emo_icon);
				convertView.setTag(holder);
			}
			else
			{
				holder = (EmoticonViewHolder) convertView.getTag();
			}

			final Emoticon info = emoticons.get(position);
			holder.iconView.setImageResource(info.drawableId);
			holder.shortcutView.setText(info.code);

			// Set again on every call so a recycled cell appends the emoticon it now shows, not
			// the one it was built for.
			convertView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					appendEmoticon(info.id);
				}
			});

			return convertView;
		}

	}

	private static class EmoticonViewHolder
	{
		TextView shortcutView;
		ImageView iconView;
	}
}
