/*
 * Shows the SMS log as a paged list grouped by date and lets the user delete entries. A loader
 * asks DialerDatabase for page*50 rows, and each finished load swaps the cursor into the adapter.
 * If the row count grew, page advances and the scroll position is restored. Binding the last row
 * restarts the loader for the next page, until a load brings no new rows. The delete button
 * toggles edit mode with checkboxes, and take_action deletes the checked numbers or clears the
 * whole log. A local broadcast receiver and posted Runnables keep the balance and registration
 * icon current.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SMSHistoryFragmentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private Handler handler = null;
	ListView historyList;
	private LinearLayout selectAllHeader;
	SmsHistoryAdapter historyAdapter;
	private Button deleteLogButton;
	/**
	 * savedFirstVisible and savedOffset are captured on every bind and reapplied in showCursor, so
	 * a reload does not jump back to the top.
	 */
	private int savedFirstVisible = 0;
	/**
	 * Starts at 1, so the first query asks for 50 rows. It grows by one after each load whose row
	 * count changed.
	 */
	private int page = 1;
	/**
	 * Row count of the previously shown cursor, compared with totalCount to tell whether a load
	 * brought new rows.
	 */
	private int lastCount = 0;
	private int savedOffset = 0;
	/**
	 * Set when a load returned the same count as before. It stops bindView from restarting the
	 * loader at the last row.
	 */
	private boolean reachedEnd = false;
	/**
	 * Written by the loader from the cursor's row count and read in bindView to spot the last
	 * loaded position.
	 */
	int totalCount = 0;
	private boolean editMode = false;
	CheckBox selectAllCheckBox;
	/**
	 * Numbers whose rows are checked. bindView uses it to restore checks on recycled rows, and
	 * take_action joins it into the delete set.
	 */
	ArrayList<String> selectedNumbers = null;
	/**
	 * Written on the loader's background thread and read in onClick to decide whether there is
	 * anything to delete.
	 */
	Cursor cursor = null;

	/**
	 * Works the same way as the compose screen's receiver: a balance extra takes precedence over a
	 * registration extra.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance") == true) {
					SMSHistoryFragmentActivity.this.showInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} 
				else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image") == true) {
					SMSHistoryFragmentActivity.this.updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_history_layout_inaani);
        
        handler = new Handler();
    	historyList = (ListView) findViewById(R.id.sms_history);
    	
    	// The adapter starts without a cursor; loader 0 supplies one through onLoadFinished.
    	historyAdapter = new SmsHistoryAdapter(null);
    	historyList.setAdapter(historyAdapter);
    	historyList.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	historyList.setFastScrollEnabled(true);
    	
    	getSupportLoaderManager().initLoader(0, null, this);
    	
    	deleteLogButton = (Button) findViewById(R.id.delete_sms_log);
    	deleteLogButton.setOnClickListener(this);
    	
    	Button takeAction = (Button) findViewById(R.id.take_action);
    	takeAction.setOnClickListener(this);
    	
    	selectAllHeader = (LinearLayout) findViewById(R.id.select_all_header); 
    	selectAllCheckBox = (CheckBox) findViewById(R.id.edit_option_select_all);
    	selectAllCheckBox.setOnClickListener(new SelectAllListener(this));

    	selectedNumbers = new ArrayList<String>();
    	
        LocalBroadcastManager
        	.getInstance(this)
        	.registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		String balance = ITelMobileDialerGUI.balance;
		handler.post(new SmsHistoryInfoUpdater(this, balance));

		int res = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
		handler.post(new SmsHistoryStatusUpdater(this, res));	
    }
    
    /**
     * Every return to this screen leaves edit mode.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	exitEditMode();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * id and args are ignored. Each load queries the limit page*50, so page 3 asks for 150 rows.
     * On SQLException the cursor field keeps its previous value.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, 
    		Bundle args) {		
    	return new CursorLoaderBase(this) {
			@Override
			public Object loadInBackground() {
				try {
					DialerDatabase db = DialerDatabase.getInstance(getContext());		
					
					cursor = db.getSmsLogs(page * 50);	
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (cursor != null) {
					// Set before the cursor is returned, so bindView can tell which position is
					// the last loaded row.
					totalCount = cursor.getCount();
					watchCursor(cursor, DialerDatabase.smsLogUri);
				}
				return cursor;
			}
    	};
    }
    
    public class SmsHistoryAdapter extends CursorAdapter {
		HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
		HashMap<String, String> labelCache = new HashMap<String, String>();
		final SMSHistoryFragmentActivity activity = SMSHistoryFragmentActivity.this;

		/**
		 * The parameter is unused. The adapter starts with a null cursor and no auto-requery, and
		 * data arrives only through swapCursor.
		 */
		public SmsHistoryAdapter(Cursor c) {
			super(SMSHistoryFragmentActivity.this, null, false);
		}
		
		/**
		 * Returning false makes the ListView check each row's enabled state separately.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Binds one log row. A row whose date differs from the row before gets a header. The
		 * current scroll position is saved, the checkbox is set for edit mode, and the loader is
		 * restarted at the last row.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {		
			if (cursor == null) return;
						
			HistoryItemHolder h = (HistoryItemHolder) view.getTag();		
			h.showHeader = isNewDateGroup(cursor);
			
			// Saved on every bind, so the latest position is what showCursor restores after the
			// next page loads.
			savedFirstVisible = historyList.getFirstVisiblePosition();
			View visibleChild = historyList.getChildAt(0);
			savedOffset = (visibleChild == null) ? 0 : visibleChild.getTop();
			
			// Leaving edit mode unchecks the box here, but the selectedNumbers test below makes
			// the final choice.
			if (editMode) {
				h.selectBox.setVisibility(View.VISIBLE);
			}
			else {
				h.selectBox.setVisibility(View.GONE);
				h.selectBox.setChecked(false);
			}
					
			// Reached the last loaded row: load the next page.
			if (cursor.getPosition() == totalCount - 1 && !reachedEnd) 
				getSupportLoaderManager().restartLoader(0,
						null, SMSHistoryFragmentActivity.this);

			// Dates are compared as formatted "dd, MMM yyyy" strings. Yesterday is the day of now
			// minus 86,400,000 ms.
			if (h.showHeader) {
				h.headerSpec.setVisibility(View.VISIBLE);

				DateFormat df = new SimpleDateFormat("dd, MMM yyyy");
				long itemDate = cursor.getLong(cursor.getColumnIndex("date"));
				String dateOfItem = df.format(new Date(itemDate));
				String dateOfToday = df.format(new Date());
				if (dateOfItem.equals(dateOfToday))
					dateOfItem = getString(R.string.today);
				else if (dateOfItem.equals(df.format(new Date(System
						.currentTimeMillis() - 24 * 60 * 60 * 1000))))
					dateOfItem = getString(R.string.yesterday);

				h.header.setText(dateOfItem);
			} else
				h.headerSpec.setVisibility(View.GONE);

			final String phoneNumber = cursor.getString(cursor
					.getColumnIndex("number"));
			String sms = cursor.getString(cursor.getColumnIndex("content"));
			long type = cursor.getLong(cursor.getColumnIndex("type"));
			h.number = phoneNumber;
			
			// Checks come from the number, so every row with the same number shows the same state
			// and recycled views never keep a stale check.
			if (selectedNumbers.contains(phoneNumber))
				h.selectBox.setChecked(true);
			else
				h.selectBox.setChecked(false);

			long timeInMills = cursor.getLong(cursor.getColumnIndex("date"));

			// Contact name and image are filled by Runnables posted after the bind rather than
			// looked up inline; h.number is set above before they are posted.
			handler.post(new ContactNameUpdater(this, phoneNumber, h));
			
			handler.post(new ContactImageUpdater(this, phoneNumber, h));

			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);

			h.timeText.setText(df.format(new Date(timeInMills)));

			// Incoming is the default icon. Type 0 gets sms_successful, type 1 gets sms_failed,
			// and any other value keeps the default.
			h.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			if (type == 0) 
				h.typeIcon.setBackgroundResource(R.drawable.sms_successful);
			else if (type == 1) 
				h.typeIcon.setBackgroundResource(R.drawable.sms_failed);

			// Messages of 50 or more characters are cut to 47 characters plus "...", 50 in all. A
			// 60-character text shows its first 47. Smiley parsing runs in both cases.
			h.messageText.setText(sms.length() < 50 ? SmileyParser
					.addSmileys(SMSHistoryFragmentActivity.this, sms)
					: SmileyParser.addSmileys(SMSHistoryFragmentActivity.this,
							sms.substring(0, 47) + "..."));

			// The click listener is rebuilt on every bind, because a recycled view must open this
			// row's message, not the one it showed before.
			view.setOnClickListener(new OpenThreadListener(this, phoneNumber, sms, type, timeInMills));
			
			h.selectBox.setOnCheckedChangeListener(new SelectionChangeListener(this));
		}

		/**
		 * Inflates the row and keeps its child views in a holder stored as the tag, so bindView
		 * avoids repeated findViewById calls.
		 */
		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup vg) {
			LayoutInflater li = getLayoutInflater();
			View v = null;	
			v = li.inflate(R.layout.sms_history_items_inaani, null);

			HistoryItemHolder h = new HistoryItemHolder();

			h.showHeader = isNewDateGroup(cursor);

			h.selectBox = (CheckBox) v.findViewById(R.id.item_select);
			h.header = (TextView) v.findViewById(R.id.header);					
			h.nameText = (TextView) v.findViewById(R.id.pcl_name);
			h.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
			h.numberText = (TextView) v.findViewById(R.id.pcl_number);
			h.timeText = (TextView) v.findViewById(R.id.pcl_time);
			h.contactImage = (ImageView) v.findViewById(R.id.contact_image);
			h.messageText = (TextView) v.findViewById(R.id.pcl_duration);
			h.headerSpec = (LinearLayout) v.findViewById(R.id.header_spec);
			
			v.setTag(h);
			return v;
		}
		
		/**
		 * Compares this row's day with the previous row's. At position 0, moveToPosition(-1)
		 * fails, the previous date stays empty, and the result is true. Rows dated 5 Mar, 5 Mar, 4
		 * Mar give true, false, true.
		 */
		public boolean isNewDateGroup(Cursor cursor) {
			int cursorPosition = cursor.getPosition();
			String currentItemDate = "";
			String previousItemDate = "";
			DateFormat df = new SimpleDateFormat("dd, MMM yyyy");

			currentItemDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));

			if (cursor.moveToPosition(cursorPosition - 1)) {
				previousItemDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			
			// The cursor must return to its own row, because bindView keeps reading columns from
			// it after this call.
			cursor.moveToPosition(cursorPosition);
			if (previousItemDate.equalsIgnoreCase("")
					|| !currentItemDate.equalsIgnoreCase(previousItemDate))
				return true;
			
			return false;
		}
	}
    
	@Override
	public void onLoadFinished(
			androidx.loader.content.Loader loader,
			Object data) {
		final Cursor cursor = (Cursor)data;
		showCursor(cursor);
	}
	
	/**
	 * Drops the adapter's cursor when the loader's data becomes invalid.
	 */
	@Override
	public void onLoaderReset(androidx.loader.content.Loader loader) {
		historyAdapter.swapCursor(null);
	}
    
    /**
     * Back never finishes this activity here. A parent, if present, is treated as RootActivity and
     * switched to the dialpad tab.
     */
    @Override
    public void onBackPressed() {
    	RootActivity root = (RootActivity) getParent();
		if (root != null) {
			root.showDialpadTab();
		}
    }

	/**
	 * Example: the first load has 50 rows and lastCount is 0, so page becomes 2. A second load of
	 * 73 rows makes page 3. A third load still at 73 sets reachedEnd and leaves page at 3.
	 */
	public void showCursor(Cursor c) {
		historyAdapter.swapCursor(c);
		if (totalCount != lastCount) {
			historyList.setSelectionFromTop(savedFirstVisible, savedOffset);
			lastCount = totalCount;
			page++;
			reachedEnd = false; 
		} else
			reachedEnd = true;
	}
	
	static class HistoryItemHolder {
		boolean showHeader;
		LinearLayout headerSpec;
		TextView header;
		TextView nameText;
		TextView numberText;
		TextView messageText;
		TextView timeText;
		ImageView typeIcon;
		ImageView contactImage;
		CheckBox selectBox;
		String number;
	}

	/**
	 * Handles new_sms, the edit-mode toggle and the delete action.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.new_sms:
			Intent intent = new Intent(SMSHistoryFragmentActivity.this, NewSMSActivity.class);
			startActivity(intent);
			break;
		case R.id.delete_sms_log:
			// Edit mode only starts when the current cursor has rows.
			if (!editMode) {
				if (cursor != null && cursor.getCount() != 0) {
					editMode = true;
					selectAllHeader.setVisibility(View.VISIBLE);
					selectAllCheckBox.setChecked(false);
					findViewById(R.id.delete_sms_log).setBackgroundResource(android.R.drawable.ic_delete);
					historyAdapter.notifyDataSetChanged();
				}
			}
			else {
				exitEditMode();
			}
			
			break;
		case R.id.take_action:
			// Joins the selected numbers with commas, so [5550100, 5550199] gives
			// "5550100,5550199". An empty selection gives "".
			String set = "";
			for (int i=0; i<selectedNumbers.size(); i++) {
				if (set.length() == 0)
					set = new StringBuilder(set).append(selectedNumbers.get(i)).toString();
				else
					set = set + "," + selectedNumbers.get(i);
			}
			
			// A checked select-all clears the whole log, whatever the single checks are.
			if (selectAllCheckBox.isChecked()) {
				DialerDatabase db = DialerDatabase.getInstance(this);
				db.clearSmsLog();
			}
			else {
				DialerDatabase db = DialerDatabase.getInstance(this);
				db.deleteSmsLogByNumbers(set);
			}
			exitEditMode();
			break;
		default:		
		}
	}
	
	/**
	 * Does nothing outside edit mode. Otherwise notifyDataSetChanged rebinds every row so the
	 * checkboxes hide and uncheck.
	 */
	public void exitEditMode() {
		if (editMode) {
			editMode = false;
			selectAllHeader.setVisibility(View.GONE);
			findViewById(R.id.delete_sms_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			historyAdapter.notifyDataSetChanged();
		}
	}
	
	public void showInfo(String text) {
		handler.post(new SmsHistoryInfoUpdater(this, text));
	}
	
	public void updateRegistrationStatus(boolean registered) {
		int res = registered ? R.drawable.active : R.drawable.inactive;
		
		handler.post(new SmsHistoryStatusUpdater(this, res));
	}

}
